/*
 * Drives a customer-service task screen hosted in TaskScreenHost, reusing the game console's input
 * loop. Before the test, a local customer-service server is started and CustomConfig.serverAddress
 * is pointed at it; launch then opens the host for the current task code and prints the screen's
 * view tree. The open, screen, tap, type, rate, offline and online commands are handled here, and
 * all other commands fall through to GameConsole.command. Views are found and printed by walking
 * the shown hierarchy of the latest showing dialog and of the activity window, and report adds a
 * line whenever the toast text changes.
 */
package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import customerservice.CustomerServiceServer;

import net.garrimex.common.CustomConfig;
import net.garrimex.ui.widget.StepView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * The task screen's example: starts the customer-service server stand-in, shows the task screen in
 * its host for a task code and lets a person read and use it from standard input (see the README).
 * The game console's idle, result, grant and destroy commands work here too.
 */
public class TaskConsole extends GameConsole {
    /**
     * The offline and online commands stop and start this server.
     */
    private CustomerServiceServer server;
    /**
     * The task code that launch opens; open replaces it.
     */
    private String taskCode = "T1001";
    private String lastToast;

    public static void main(String[] args) {
        run(TaskConsole.class);
    }

    @Before
    public void startServer() throws Exception {
        // The address is printed and assigned before the test's launch opens the screen, because
        // JUnit runs @Before methods first.
        server = new CustomerServiceServer(0);
        server.start();
        CustomConfig.serverAddress = server.address();
        System.out.println("customer-service server at " + server.address());
    }

    @Override
    protected void launch() throws InterruptedException {
        // No listener is registered here, unlike the game console's launch; the task code travels
        // in the "task_code" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskScreenHost.class).putExtra("task_code", taskCode);
        controller = Robolectric.buildActivity(TaskScreenHost.class, intent).setup();
        activity = controller.get();
        report();
        screen();
    }

    /** Lets the screen's network work and its layout passes run. */
    @Override
    protected void settle() throws InterruptedException {
        // Each round advances the looper's clock by 20 ms and sleeps 20 ms of real time, so
        // network threads can post back. The loop stops after 15 idle rounds in a row (at least
        // about 300 ms), and any round with pending work resets the count, with no round limit.
        // Background threads are not checked.
        for (int quiet = 0; quiet < 15; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    @Override
    protected void command(String name, List<String> args) throws Exception {
        // Arguments are rejoined with single spaces, so "tap Send feedback" looks for the text
        // "Send feedback"; runs of spaces collapse, and a bare "" becomes empty.
        String text = String.join(" ", args);
        switch (name) {
            case "open":
                // The current activity is torn down before the new task code is launched.
                taskCode = text;
                controller.pause().stop().destroy();
                launch();
                return;
            case "screen":
                screen();
                return;
            case "tap":
                // A person's pace: a second passes before each tap.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                View view = find(text);
                // Climbs to the nearest clickable ancestor, so a tap on a label inside a clickable
                // row clicks the row.
                while (view != null && !view.isClickable()) {
                    view = view.getParent() instanceof View ? (View) view.getParent() : null;
                }
                if (view == null) {
                    System.out.println("nothing to tap: " + text);
                } else {
                    view.performClick();
                }
                return;
            case "type":
                ((EditText) find(EditText.class.getName())).setText(text);
                return;
            case "rate":
                ((RatingBar) find("garrimex_rating_bar")).setRating(Float.parseFloat(text));
                return;
            case "offline":
                server.stop();
                return;
            case "online":
                server.start();
                return;
            default:
                super.command(name, args);
        }
    }

    @Override
    protected void report() throws InterruptedException {
        // super.report settles through this class's settle, then prints device changes and started
        // activities.
        super.report();
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast is printed only when its text differs from the previous one, so the same text
        // toasted twice in a row shows once.
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("toast: " + toast);
        }
        lastToast = toast;
    }

    private Dialog dialog() {
        // The latest dialog counts only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The first shown view, in the dialog and then on the screen, with this id name, text or class. */
    private View find(String key) {
        // The dialog is searched first, so a key present in both the dialog and the screen matches
        // in the dialog.
        View found = dialog() == null ? null : find(dialog().getWindow().getDecorView(), key);
        return found != null ? found : find(activity.getWindow().getDecorView(), key);
    }

    /**
     * Depth-first in child order. A view that is not shown is skipped together with its subtree.
     * The key matches a view's id name, its exact class name or the exact text of any TextView,
     * buttons and edit fields included.
     */
    private View find(View view, String key) {
        if (!view.isShown()) {
            return null;
        }
        if (key.equals(idName(view)) || key.equals(view.getClass().getName())
                || (view instanceof TextView && key.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String idName(View view) {
        try {
            // Views without an id, and ids made at run time (below 0x01000000), have no name.
            return view.getId() == View.NO_ID || (view.getId() >>> 24) == 0 ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Prints the activity's title and view tree, and then the dialog's tree if one is showing.
     */
    private void screen() {
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
        if (dialog() != null) {
            System.out.println("== dialog");
            print(dialog().getWindow().getDecorView(), "");
        }
    }

    /** Prints the shown views that have an id name or show something, indented by depth. */
    private void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        // EditText is tested before TextView because it is a TextView; for example, a rating bar
        // prints as "3.0 of 5 stars".
        String shows = null;
        if (view instanceof StepView) {
            shows = steps((StepView) view);
        } else if (view instanceof RatingBar) {
            shows = ((RatingBar) view).getRating() + " of " + ((RatingBar) view).getNumStars() + " stars";
        } else if (view instanceof EditText) {
            shows = "[" + ((EditText) view).getText() + "] (" + ((EditText) view).getHint() + ")";
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shows = ((TextView) view).getText().toString();
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            // "(loading)" means the image view has no drawable yet.
            shows = "image " + view.getContentDescription() + (((ImageView) view).getDrawable() != null ? " (shown)" : " (loading)");
        }
        String id = idName(view);
        // Views with neither an id name nor content are not printed and add no indent, so their
        // children appear at the parent's depth; "(tap)" marks only clickable view groups.
        if (id != null || shows != null) {
            System.out.println(indent + (id != null ? id : view.getClass().getSimpleName()) + (shows != null ? ": " + shows : "")
                    + (view.isClickable() && view instanceof ViewGroup ? " (tap)" : ""));
            indent += "  ";
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    /** The steps that the view draws, the reached ones in brackets. */
    private static String steps(StepView view) {
        try {
            // Reads the view's private fields "steps" and "currentStep". Steps whose index is
            // below currentStep are bracketed; for example, steps A, B, C with currentStep 2 give
            // "[A] > [B] > C". If either field is missing, the exception text is returned instead.
            Field steps = StepView.class.getDeclaredField("steps");
            Field current = StepView.class.getDeclaredField("currentStep");
            steps.setAccessible(true);
            current.setAccessible(true);
            List<?> names = (List<?>) steps.get(view);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < names.size(); i++) {
                text.append(i > 0 ? " > " : "").append(i < current.getInt(view) ? "[" + names.get(i) + "]" : names.get(i));
            }
            return text.toString();
        } catch (ReflectiveOperationException e) {
            return e.toString();
        }
    }
}
