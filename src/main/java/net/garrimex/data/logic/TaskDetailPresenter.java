/*
 * Runs the task screen's server requests one after another on a single background thread and hands
 * their results to the fragment on the main thread. Each public method wraps its request in an
 * Exchange that returns the follow-up to run on the main thread. exchange runs it, turns a thrown
 * exception into a network-error toast, and runs the follow-up only while the fragment is still
 * added.
 */
package net.garrimex.data.logic;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import net.garrimex.data.model.task.ReplyMessage;
import net.garrimex.data.model.task.TaskDetailEntity;
import net.garrimex.ui.task.detail.TaskDetailFragment;
import net.garrimex.utils.ResResolver;
import net.garrimex.utils.UploadFileHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The task screen's exchanges with the customer-service server: off the main thread, with the
 * results handed to the fragment on it.
 */
public class TaskDetailPresenter {
    private static final String TAG = "TaskDetailPresenter";
    private final TaskDetailFragment fragment;
    private final ExecutorService network = Executors.newSingleThreadExecutor();

    public TaskDetailPresenter(TaskDetailFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The work off the main thread returns, rather than runs, whatever touches the UI, so only the
     * main thread does that.
     */
    private interface Exchange {
        Runnable run() throws Exception;
    }

    /** Runs the exchange off the main thread, then what it answers, or a failure notice, on it. */
    private void exchange(Exchange exchange) {
        network.execute(() -> {
            Runnable answer;
            try {
                answer = exchange.run();
            } catch (Exception e) {
                Log.e(TAG, "customer-service server", e);
                answer = () -> Toast.makeText(fragment.getContext(), ResResolver.getString("garrimex_network_error"), Toast.LENGTH_SHORT).show();
            }
            Runnable onMain = answer;
            new Handler(Looper.getMainLooper()).post(() -> {
                // The answer can arrive after the fragment has left its activity; it is then
                // dropped instead of touching a detached fragment.
                if (fragment.isAdded()) onMain.run();
            });
        });
    }

    private static String taskPath(String taskCode) throws Exception {
        // The task code is URL-encoded so it stays one path segment, e.g. "a b/1" becomes
        // "/tasks/a+b%2F1".
        return "/tasks/" + URLEncoder.encode(taskCode, "UTF-8");
    }

    public void requestTaskContent(String taskCode) {
        exchange(() -> {
            // Any failure here, such as I/O or a missing "task" or "replies" key, ends in the
            // error toast, never in a partial refresh.
            JSONObject answer = new JSONObject(UploadFileHelper.send("GET", taskPath(taskCode), null));
            TaskDetailEntity task = TaskDetailEntity.fromJson(answer.getJSONObject("task"));
            List<ReplyMessage> replies = new ArrayList<>();
            JSONArray list = answer.getJSONArray("replies");
            for (int i = 0; i < list.length(); i++) {
                replies.add(ReplyMessage.fromJson(list.getJSONObject(i)));
            }
            return () -> fragment.refreshTaskContent(task, replies);
        });
    }

    public void onUserReply(String taskCode, String content, String replyFormat) {
        exchange(() -> {
            JSONObject reply = new JSONObject().put("content", content).put("format", replyFormat);
            UploadFileHelper.send("POST", taskPath(taskCode) + "/replies", reply.toString().getBytes(StandardCharsets.UTF_8));
            return () -> Log.i(TAG, "reply sent to " + taskCode);
        });
    }

    public void onUserEvaluate(String taskCode, int star) {
        exchange(() -> {
            byte[] rating = new JSONObject().put("star", star).toString().getBytes(StandardCharsets.UTF_8);
            UploadFileHelper.send("POST", taskPath(taskCode) + "/rating", rating);
            return () -> fragment.updateRatingStatus(true, star);
        });
    }
}
