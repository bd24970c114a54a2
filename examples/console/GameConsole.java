/*
 * Runs the app's main activity under Robolectric's JUnit runner and drives it from standard input,
 * one command per line, acting as the game's SdkListener. play prepares the device, launch builds
 * the activity and registers this console, and then each line goes to command, which handles a few
 * built-in commands and hands any other name to call, which invokes a public method of the
 * activity by reflection. After every command, report settles the main looper and the app's
 * threads, prints device changes and started activities, and remembers the latest for-result start
 * and permission request. The result and grant commands answer those remembered starts, so they
 * only work after report has seen one. Subclasses override launch, settle, command and report.
 */
package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;

import com.evmerio.SdkListener;
import com.im30.uwu3d.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: the game console. It launches the app under Robolectric as Android does, registers
 * itself as the game's SdkListener and then reads the game's and the device's part from standard
 * input, a line each (see the README), printing all that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class GameConsole implements SdkListener {
    /**
     * Replaced on every launch; subclasses assign both fields in their own launch.
     */
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;
    /**
     * The most recent started activity with a non-negative request code, set by report; the result
     * command answers it.
     */
    private ShadowActivity.IntentForResult lastForResult;
    /**
     * The most recent start whose action is PERMISSION_REQUEST, set by report; grant reads the
     * permission names from its intent.
     */
    private ShadowActivity.IntentForResult permissionRequest;
    /**
     * The device line from the previous report; it is null until the first report, so the first
     * report prints no device line.
     */
    private String lastDevice;
    /**
     * These are the action and extras the platform uses for runtime permission requests: report
     * recognises a request by the action, and grant replies with the names and results extras.
     */
    public static final String PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";
    public static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    public static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    public static void main(String[] args) {
        run(GameConsole.class);
    }

    protected static void run(Class<?> console) {
        Result result = JUnitCore.runClasses(console);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Override
    public void SendDataToGame(String name, String msg) {
        System.out.println("game <- " + name + " " + msg);
    }

    @Override
    public Object GetDataFromGame(String name, String param) {
        System.out.println("game asked " + name + " " + param);
        return "";
    }

    @Test
    public void play() throws Exception {
        // Sends the app's android.util.Log output to the console.
        ShadowLog.stream = System.out;
        // The device played here has a camera and mounted external storage.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The activity exists before the first command is read.
        launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The loop ends at the end of input, and the test then finishes.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with '#' are neither echoed nor followed by a report.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                // The first word is the command and the rest is split by args; for example "result
                // -1 /tmp/a.jpg" gives the name "result" and the arguments ["-1", "/tmp/a.jpg"],
                // and a line without a space gives an empty list.
                command(line.split(" ", 2)[0], args(line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : ""));
            } catch (InvocationTargetException e) {
                System.out.println("error: " + e.getCause());
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            report();
        }
    }

    protected void launch() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() takes the activity through create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        ((MainActivity) activity).SDKAddListener(this);
        // Prints whatever the activity started while it was launching.
        report();
    }

    /**
     * Runs the main thread's work until the app's background threads (its own threads and
     * AsyncTasks) are done and hand it nothing more.
     */
    protected void settle() throws InterruptedException {
        settleApp();
    }

    /**
     * Each round idles the main looper, sleeps 10 ms and checks for busy threads. A round counts
     * as quiet only when the looper is idle and no thread is working; a busy round resets the
     * count. The loop stops after 5 quiet rounds in a row, or after 500 rounds, whichever comes
     * first.
     */
    public static void settleApp() throws InterruptedException {
        for (int quiet = 0, round = 0; quiet < 5 && round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            // Threads named "Thread-" plus a number count as working for as long as they exist,
            // whatever their state. AsyncTask threads count only while RUNNABLE, because pool
            // threads stay alive while they wait for work.
            boolean working = Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().matches("Thread-\\d+")
                    || (thread.getName().startsWith("AsyncTask") && thread.getState() == Thread.State.RUNNABLE));
            quiet = shadowOf(Looper.getMainLooper()).isIdle() && !working ? quiet + 1 : 0;
        }
    }

    /** Arguments split at spaces; one that starts with '{' runs to the end; "" is an empty string. */
    private static List<String> args(String text) {
        List<String> args = new ArrayList<>();
        // Trimming at every step makes runs of spaces act as one. For example, `a "" {"k": 1} b`
        // gives ["a", "", "{\"k\": 1} b"], because the part from '{' onward is kept whole.
        for (text = text.trim(); !text.isEmpty(); text = text.trim()) {
            int end = text.startsWith("{") ? text.length() : (text.indexOf(' ') < 0 ? text.length() : text.indexOf(' '));
            String arg = text.substring(0, end);
            args.add(arg.equals("\"\"") ? "" : arg);
            text = text.substring(end);
        }
        return args;
    }

    /**
     * Built-in commands are handled here; any other name becomes a method call on the activity.
     */
    protected void command(String name, List<String> args) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        Application app = RuntimeEnvironment.getApplication();
        switch (name) {
            case "idle":
                // Advances the looper's clock by the given milliseconds and runs the tasks that
                // fall due, for example "idle 500".
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(args.get(0))));
                return;
            case "intent":
                // Each argument is split at its first '=' into an extra name and a string value,
                // and the intent is delivered through newIntent, so it reaches onNewIntent.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                for (String arg : args) {
                    intent.putExtra(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                }
                controller.newIntent(intent);
                return;
            // The syntax is "result <code> [file]", where -1 is RESULT_OK and 0 is
            // RESULT_CANCELED. With a file, the bytes are written to the EXTRA_OUTPUT Uri if the
            // started intent carried one, and the returned data stays null; otherwise the file is
            // returned as a gallery image.
            case "result":
                Intent data = null;
                if (args.size() > 1) {
                    File file = new File(args.get(1));
                    Uri output = lastForResult.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    if (output == null) {
                        // The picker answers with an image of the device's gallery: the file is put there first.
                        File gallery = new File(Environment.getExternalStorageDirectory(), "Pictures/" + file.getName());
                        // mkdirs creates Pictures if needed, and REPLACE_EXISTING lets the same
                        // file name be sent again.
                        gallery.getParentFile().mkdirs();
                        Files.copy(file.toPath(), gallery.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        data = new Intent().setData(Uri.fromFile(gallery));
                    } else {
                        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                            out.write(Files.readAllBytes(file.toPath()));
                        }
                    }
                }
                // The result goes to onActivityResult with the request code of the remembered
                // start.
                shadow.receiveResult(lastForResult.intent, Integer.parseInt(args.get(0)), data);
                return;
            case "grant":
                // Answered as the platform does, so that the activity can ask again later.
                String[] permissions = permissionRequest.intent.getStringArrayExtra(PERMISSION_NAMES);
                // The arguments give one result per requested name, in order; for example "grant 0
                // -1" grants the first permission (PERMISSION_GRANTED is 0) and denies the second
                // (-1). Granted permissions are also recorded on the application, so later
                // permission checks see them.
                int[] results = new int[args.size()];
                for (int i = 0; i < results.length; i++) {
                    results[i] = Integer.parseInt(args.get(i));
                    if (results[i] == PackageManager.PERMISSION_GRANTED) {
                        shadowOf(app).grantPermissions(permissions[i]);
                    }
                }
                shadow.receiveResult(permissionRequest.intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PERMISSION_NAMES, permissions).putExtra(PERMISSION_RESULTS, results));
                return;
            case "destroy":
                // The old activity is torn down, and a later "launch" builds a new one.
                controller.pause().stop().destroy();
                return;
            case "launch":
                launch();
                return;
            default:
                call(activity, name, args);
        }
    }

    /** Calls a public method of the target's class, as the game calls it, and prints what it returns. */
    protected static void call(Object target, String name, List<String> args) throws Exception {
        // The first public method, inherited ones included, with a matching name and argument
        // count is used. Arguments are converted by parameter type to int, long, float or boolean,
        // and any other parameter gets the raw string; for example "0.5" becomes 0.5f for a float.
        // Boolean.valueOf gives false for anything other than "true" in any case, and a bad number
        // throws NumberFormatException.
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                String arg = args.get(i);
                values[i] = type == int.class || type == Integer.class ? Integer.valueOf(arg)
                        : type == long.class || type == Long.class ? Long.valueOf(arg)
                        : type == float.class || type == Float.class ? Float.valueOf(arg)
                        : type == boolean.class || type == Boolean.class ? Boolean.valueOf(arg) : arg;
            }
            Object value = method.invoke(target, values);
            // Results of non-void methods are printed, including null.
            if (method.getReturnType() != void.class) {
                System.out.println("<- " + value);
            }
            return;
        }
        System.out.println("no method " + name + " with " + args.size() + " arguments");
    }

    /** Prints the activities started, the permissions asked and the device's changes since the last command. */
    protected void report() throws InterruptedException {
        // Settling first lets the results of background work show up in what follows.
        settle();
        // The device line combines the window's brightness, where -1.0 means no override, with the
        // vibrator's state; it is printed only when it differs from the previous one.
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        String device = "screen brightness " + brightness + ", " + (vibrator.isVibrating() ? "vibrating " + vibrator.getMilliseconds() + " ms"
                : vibrator.isCancelled() ? "vibration cancelled" : "not vibrating");
        if (!device.equals(lastDevice) && lastDevice != null) {
            System.out.println("device: " + device);
        }
        lastDevice = device;
        List<ShadowActivity.IntentForResult> all = new ArrayList<>();
        // Takes every queued start, so each start is reported only once; inserting each at the
        // front reverses the order in which they are handed out.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            all.add(0, next);
        }
        for (ShadowActivity.IntentForResult started : all) {
            Intent intent = started.intent;
            // Permission requests are remembered separately and never become lastForResult.
            if (PERMISSION_REQUEST.equals(intent.getAction())) {
                System.out.println("permission request " + started.requestCode + " "
                        + Arrays.toString(intent.getStringArrayExtra(PERMISSION_NAMES)));
                permissionRequest = started;
                continue;
            }
            System.out.println("started " + intent.getAction() + " data=" + intent.getData()
                    + (intent.getExtras() == null ? "" : " extras=" + intent.getExtras())
                    + (started.requestCode >= 0 ? " for result " + started.requestCode : ""));
            // Only starts with non-negative request codes are remembered, and a later one replaces
            // an earlier one.
            if (started.requestCode >= 0) {
                lastForResult = started;
            }
        }
    }
}
