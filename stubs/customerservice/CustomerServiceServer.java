/*
 * Stand-in for the customer-service server that the task screen talks to (not reachable from
 * here): the JDK's HTTP server on this machine, holding in memory the tasks and files of tasks.json
 * beside this file. It answers
 *   GET  /tasks/{code}          {"task": {...}, "replies": [...]}
 *   POST /tasks/{code}/replies  {"content", "format": text|image|video|file}, a reply of the user
 *   POST /tasks/{code}/rating   {"star": 1-5}, once, for a task at its last step
 *   POST /upload?name={name}    the file's bytes; answers {"url"} where GET serves them back
 * with 404 for an unknown task or file, 400 for a bad request and 409 for a refused rating.
 */
package customerservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CustomerServiceServer {
    private static final List<String> FORMATS = Arrays.asList("text", "image", "video", "file");
    private final Map<String, JSONObject> tasks = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private int port;

    /** Loads tasks.json; port 0 takes a free one when the server first starts. */
    public CustomerServiceServer(int port) throws IOException, JSONException {
        this.port = port;
        try (InputStream in = CustomerServiceServer.class.getResourceAsStream("tasks.json")) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONArray list = data.getJSONArray("tasks");
            for (int i = 0; i < list.length(); i++) {
                tasks.put(list.getJSONObject(i).getString("code"), list.getJSONObject(i));
            }
            JSONObject seeded = data.getJSONObject("files");
            for (Iterator<String> names = seeded.keys(); names.hasNext(); ) {
                String name = names.next();
                files.put(name, Base64.getDecoder().decode(seeded.getString(name)));
            }
        }
    }

    /** Listens on this machine's loopback address, on the same port after a stop. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String address() {
        return "http://localhost:" + port;
    }

    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String[] path = exchange.getRequestURI().getPath().split("/");
        int code = 200;
        String type = "application/json";
        byte[] answer;
        try {
            synchronized (this) {
                String route = exchange.getRequestMethod() + " " + (path.length > 1 ? path[1] : "") + " " + path.length;
                switch (route) {
                    case "GET tasks 3":
                        answer = taskWithReplies(task(path[2]));
                        break;
                    case "POST tasks 4":
                        answer = post(task(path[2]), path[3], new JSONObject(new String(body, StandardCharsets.UTF_8)));
                        break;
                    case "POST upload 2":
                        String query = String.valueOf(exchange.getRequestURI().getRawQuery());
                        String name = files.size() + "-" + URLDecoder.decode(query.replaceFirst("^name=", ""), "UTF-8");
                        files.put(name, body);
                        answer = new JSONObject().put("url", address() + "/files/" + name).toString().getBytes(StandardCharsets.UTF_8);
                        break;
                    case "GET files 3":
                        answer = files.get(path[2]);
                        if (answer == null) {
                            throw new Refusal(404, "no file " + path[2]);
                        }
                        type = URLConnection.guessContentTypeFromName(path[2]);
                        break;
                    default:
                        throw new Refusal(404, "no such request");
                }
            }
        } catch (Refusal e) {
            code = e.code;
            answer = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            code = 400;
            answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JSONObject task(String code) throws Refusal {
        JSONObject task = tasks.get(code);
        if (task == null) {
            throw new Refusal(404, "no task " + code);
        }
        return task;
    }

    private byte[] taskWithReplies(JSONObject task) throws JSONException {
        JSONObject shown = new JSONObject(task.toString());
        shown.remove("replies");
        shown.put("content", task.getString("content").replace("{server}", address()));
        return new JSONObject().put("task", shown).put("replies", task.getJSONArray("replies")).toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] post(JSONObject task, String what, JSONObject body) throws JSONException, Refusal {
        if (what.equals("replies")) {
            int msgType = FORMATS.indexOf(body.getString("format")) + 1;
            if (msgType == 0) {
                throw new Refusal(400, "unknown format " + body.getString("format"));
            }
            task.getJSONArray("replies").put(new JSONObject().put("content", body.getString("content"))
                    .put("msgType", msgType).put("timeStamp", System.currentTimeMillis()).put("fromUser", true));
        } else if (what.equals("rating")) {
            JSONArray steps = task.getJSONArray("statusList");
            int star = body.getInt("star");
            if (!task.getString("status").equals(steps.getString(steps.length() - 1)) || task.getBoolean("evaluate")) {
                throw new Refusal(409, "the task is not finished, or is rated");
            }
            if (star < 1 || star > 5) {
                throw new Refusal(400, "a rating is 1 to 5 stars");
            }
            task.put("evaluate", true).put("star", star);
        } else {
            throw new Refusal(404, "no such request");
        }
        return "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
    }
}
