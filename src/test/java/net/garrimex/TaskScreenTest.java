/*
 * Robolectric tests drive the task detail screen in TaskScreenHost against a local
 * CustomerServiceServer that is started before each test and stopped after it, with its address
 * put in CustomConfig. Each screen test opens a task by code and waits through until() for the
 * reply list to load. It then taps the views or the composer dialog and checks two things: the
 * ReplyMessage rows the adapter holds, and the server's record read back through
 * UploadFileHelper.send. Network answers arrive off the main thread, so until() alternates idling
 * the paused main looper with real sleeps. The last two tests exercise StepView and
 * FastClickValidator directly.
 */
package net.garrimex;

import static console.GameConsole.PERMISSION_NAMES;
import static console.GameConsole.PERMISSION_REQUEST;
import static console.GameConsole.PERMISSION_RESULTS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import console.TaskScreenHost;
import customerservice.CustomerServiceServer;

import net.garrimex.common.CustomConfig;
import net.garrimex.data.model.task.ReplyMessage;
import net.garrimex.ui.adapter.task.detail.TaskReplyListAdapter;
import net.garrimex.ui.task.detail.TaskDetailFragment;
import net.garrimex.ui.widget.GarriMexRatingBar;
import net.garrimex.ui.widget.StepView;
import net.garrimex.utils.FastClickValidator;
import net.garrimex.utils.UploadFileHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class TaskScreenTest {
    /**
     * These bytes are written as each attachment file and compared byte for byte with what the
     * server serves from the uploaded URL.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    private CustomerServiceServer server;
    private TaskScreenHost host;
    private TaskDetailFragment fragment;

    @Before
    public void startServer() throws Exception {
        server = new CustomerServiceServer(0);
        server.start();
        // The address is read back after start() and set before any screen opens, so the app under
        // test talks to this server.
        CustomConfig.serverAddress = server.address();
        // FastClickValidator keeps its last tap in a static field, which outlives a test in the
        // same JVM. Setting it to -1 before each test keeps the previous test's taps from being
        // refused as too fast, and the validator test below relies on this for its first true.
        Field lastClick = FastClickValidator.class.getDeclaredField("lastClick");
        lastClick.setAccessible(true);
        lastClick.set(null, -1L);
    }

    @After
    public void stopServer() {
        // The attachment test also stops and restarts the server itself.
        server.stop();
    }

    private void open(String taskCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskScreenHost.class).putExtra("task_code", taskCode);
        host = Robolectric.buildActivity(TaskScreenHost.class, intent).setup().get();
        // The first fragment must be a TaskDetailFragment, or this cast throws.
        fragment = (TaskDetailFragment) host.getFragmentManager().getFragments().get(0);
        // A non-empty reply list is taken as the sign that the task has loaded, so a task with no
        // replies would time out here.
        until(() -> replies().size() > 0);
    }

    /** Runs the main thread, and time, until the condition holds (the network answers off it). */
    private static void until(BooleanSupplier condition) {
        // There are at most 500 rounds of 10 ms looper time plus 10 ms real sleep, about 5 s of
        // wall clock, before the assertion below fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // idleFor advances the looper clock and runs posted tasks that come due, while the
            // sleep gives the network threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private <T extends View> T view(String idName) {
        return host.findViewById(host.getResources().getIdentifier(idName, "id", host.getPackageName()));
    }

    private List<ReplyMessage> replies() {
        RecyclerView list = view("garrimex_rv_reply");
        // Before the adapter is set this gives an empty list, so until() keeps polling instead of
        // throwing.
        return list.getAdapter() == null ? List.of() : ((TaskReplyListAdapter) list.getAdapter()).getDataList();
    }

    /**
     * Depth-first search that tests a parent before its children and returns the first match, or
     * null.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View inComposer(Predicate<View> match) {
        // Searches the most recently shown dialog, which is the reply composer, so call it only
        // after tapping garrimex_btn_reply.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), match);
    }

    private View button(String text) {
        return inComposer(v -> v instanceof Button && ((Button) v).getText().toString().equals(text));
    }

    private void tap(View view) {
        // Advances the looper clock by one second before each click, which FastClickValidator
        // reads (see its test), so consecutive taps are not refused. idle() afterwards runs
        // whatever the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONArray serverReplies() throws Exception {
        // Every reply test uses task T1001, so only that task's replies are read.
        return new JSONObject(UploadFileHelper.send("GET", "/tasks/T1001", null)).getJSONArray("replies");
    }

    private static void untilServerHas(int replies) {
        until(() -> {
            try {
                return serverReplies().length() == replies;
            } catch (Exception e) {
                // A failed request counts as not yet, so polling continues while the server is
                // down or restarting.
                return false;
            }
        });
    }

    /** Composes an attachment: grants the media permission when it is asked and answers the picker. */
    private void attach(String name) throws Exception {
        tap(view("garrimex_btn_reply"));
        tap(button("Attach"));
        ShadowActivity shadow = shadowOf(host);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // The first activity started may be a permission request instead of the picker. It is
        // answered with READ_MEDIA_IMAGES granted, where 0 is PackageManager.PERMISSION_GRANTED,
        // and the picker that follows is then taken.
        if (picker.intent.getAction().equals(PERMISSION_REQUEST)) {
            shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
            shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PERMISSION_NAMES, new String[]{Manifest.permission.READ_MEDIA_IMAGES})
                    .putExtra(PERMISSION_RESULTS, new int[]{0}));
            picker = shadow.getNextStartedActivityForResult();
        }
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        File file = new File(host.getCacheDir(), name);
        Files.write(file.toPath(), IMAGE);
        // Answers the picker with a file Uri in the cache directory.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void showsTheTaskItsStepsContentAndReplies() {
        open("T1001");
        assertEquals("My task", host.getTitle().toString());
        // T1001 is unfinished: the steps are not done, replying is offered and the rating
        // container stays hidden.
        assertFalse(((StepView) view("garrimex_step_view")).isFinished());
        assertEquals(View.VISIBLE, view("garrimex_btn_reply").getVisibility());
        assertEquals(View.GONE, view("garrimex_fl_container").getVisibility());
        // The task time is shown as yyyy-MM-dd HH:mm, for example 2024-05-01 09:30.
        assertTrue(((TextView) view("garrimex_tv_task_time")).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // The first child of the content container holds the text at index 0 and an image at index
        // 1. The image loads asynchronously, hence the wait below.
        ViewGroup content = (ViewGroup) ((ViewGroup) view("garrimex_ll_task_content")).getChildAt(0);
        assertTrue(((TextView) content.getChildAt(0)).getText().toString().startsWith("My raft vanished"));
        until(() -> ((ImageView) content.getChildAt(1)).getDrawable() != null);
        assertEquals(List.of("I lost the raft yesterday evening.", "Thank you, we are checking the server logs of your island."),
                replies().stream().map(ReplyMessage::getContent).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void textReplyIsListedAndReachesTheServer() throws Exception {
        open("T1001");
        tap(view("garrimex_btn_reply"));
        ((EditText) inComposer(v -> v instanceof EditText)).setText("Any news?");
        tap(button("Send"));
        // The reply is listed at index 2, after the two loaded replies, before the server is known
        // to have it.
        assertEquals("Any news?", replies().get(2).getContent());
        untilServerHas(3);
        // msgType 1 marks a text reply, and 2 marks an image in the attachment test.
        assertEquals(1, serverReplies().getJSONObject(2).getInt("msgType"));
        assertEquals("Any news?", serverReplies().getJSONObject(2).getString("content"));
    }

    @Test
    public void attachmentIsUploadedFirstAndAFailedUploadCanBeRetried() throws Exception {
        open("T1001");
        attach("shot.png");
        // An attachment is listed right away with status 2 and moves to 1 once its upload and send
        // succeed.
        assertEquals(2, replies().get(2).getMsgStatus());
        until(() -> replies().get(2).getMsgStatus() == 1);
        untilServerHas(3);
        JSONObject sent = serverReplies().getJSONObject(2);
        assertEquals(2, sent.getInt("msgType"));
        // The sent content is a URL that serves the uploaded bytes back.
        try (InputStream in = new URL(sent.getString("content")).openStream()) {
            assertArrayEquals(IMAGE, in.readAllBytes());
        }
        // With the server stopped, the second attachment's upload fails and its row reaches status
        // 3, which shows the retry text.
        server.stop();
        attach("second.png");
        until(() -> replies().get(3).getMsgStatus() == 3);
        server.start();
        RecyclerView list = view("garrimex_rv_reply");
        View failedRow = find(list, v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Not sent, tap to retry"));
        // The text's parent row takes the tap.
        tap((View) failedRow.getParent());
        // A retry updates the failed entry in place: the list stays at 4 rows instead of gaining a
        // fifth.
        until(() -> replies().size() == 4 && replies().get(3).getMsgStatus() == 1);
        untilServerHas(4);
    }

    @Test
    public void finishedTaskCanBeRated() throws Exception {
        open("T1002");
        // T1002 is finished, so replying is hidden and the rating invitation is shown.
        assertTrue(((StepView) view("garrimex_step_view")).isFinished());
        assertEquals(View.GONE, view("garrimex_btn_reply").getVisibility());
        assertEquals(View.VISIBLE, view("garrimex_rl_evaluate").getVisibility());
        GarriMexRatingBar rating = view("garrimex_rating_bar");
        // The rating bar starts at 5 stars. The test picks 4 and expects both the result bar and
        // the server's star field to show 4.
        assertEquals(5, rating.getSelectGrade());
        rating.setCurrGrade(4);
        tap(view("garrimex_tv_rate"));
        until(() -> view("garrimex_ll_evaluate").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view("garrimex_rl_evaluate").getVisibility());
        assertEquals(4, ((GarriMexRatingBar) view("garrimex_rate_result")).getSelectGrade());
        JSONObject task = new JSONObject(UploadFileHelper.send("GET", "/tasks/T1002", null)).getJSONObject("task");
        assertTrue(task.getBoolean("evaluate"));
        assertEquals(4, task.getInt("star"));
    }

    @Test
    public void userReplyUpdatesAListedAttachmentOrAppends() throws Exception {
        open("T1001");
        fragment.onUserReply(new ReplyMessage("text", 1, 1, 10, true));
        fragment.onUserReply(new ReplyMessage("/a.png", 2, 2, 11, true));
        fragment.onUserReply(new ReplyMessage("/b.mp4", 3, 2, 12, true));
        // The three calls append one row each to the two loaded replies: 2 + 3 = 5.
        assertEquals(5, replies().size());
        fragment.onUserReply(new ReplyMessage("/a.png", 2, 3, 11, true));
        fragment.onUserReply(new ReplyMessage("/b.mp4", 3, 7, 12, true));
        // The rows are matched by id (11 and 12) and updated in place, and both are expected at
        // status 3, even the one passed 7.
        assertEquals(List.of(3, 3), List.of(replies().get(3).getMsgStatus(), replies().get(4).getMsgStatus()));
        fragment.onUserReply(new ReplyMessage("http://x/a.png", 2, 1, 11, true));
        fragment.onUserReply(new ReplyMessage("http://x/c.pdf", 4, 1, 99, true));
        // The sent update for id 11 keeps the listed local path "/a.png" instead of the remote
        // URL. The unknown id 99 adds no row, so there are still 5.
        assertEquals(5, replies().size());
        assertEquals(1, replies().get(3).getMsgStatus());
        assertEquals("/a.png", replies().get(3).getContent());
        // Only the sent ones go to the server: the text, the image and the unlisted file.
        untilServerHas(5);
    }

    @Test
    public void ratingStatusShowsTheInvitationOrTheResult() {
        open("T1001");
        // When the task is not rated, the invitation shows a bar at 5 stars, whatever grade is
        // passed (2 here).
        fragment.updateRatingStatus(false, 2);
        assertEquals(View.VISIBLE, view("garrimex_fl_container").getVisibility());
        assertEquals(View.VISIBLE, view("garrimex_rl_evaluate").getVisibility());
        assertEquals(View.GONE, view("garrimex_ll_evaluate").getVisibility());
        assertEquals(5, ((GarriMexRatingBar) view("garrimex_rating_bar")).getSelectGrade());
        // When the task is rated, the invitation hides and the result bar shows the passed grade.
        fragment.updateRatingStatus(true, 3);
        assertEquals(View.GONE, view("garrimex_rl_evaluate").getVisibility());
        assertEquals(View.VISIBLE, view("garrimex_ll_evaluate").getVisibility());
        assertEquals(3, ((GarriMexRatingBar) view("garrimex_rate_result")).getSelectGrade());
    }

    @Test
    public void stepViewFollowsItsLastUpdate() {
        StepView steps = new StepView(RuntimeEnvironment.getApplication());
        steps.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(112, View.MeasureSpec.EXACTLY));
        List<String> names = List.of("Submitted", "Processing", "Resolved");
        // "Processing" is the second of three steps, so the task is not finished.
        steps.update(names, "Processing", "#4FC3F7");
        assertFalse(steps.isFinished());
        // Measured for the default five steps, the three given ones still span the width, on a
        // track in the color it is given.
        steps.setBackgroundColor("#ff0000");
        List<String> drawn = new ArrayList<>();
        steps.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                drawn.add(cx + " " + Integer.toHexString(paint.getColor()));
            }
        });
        // The worked result is three track circles across the 300 px width: at 12, 150 (the
        // middle) and 288 (300 − 12), in the set red. Over them, two circles in the step color
        // mark steps up to and including "Processing".
        assertEquals(List.of("12.0 ffff0000", "150.0 ffff0000", "288.0 ffff0000", "12.0 ff4fc3f7", "150.0 ff4fc3f7"), drawn);
        // A step name that is not in the list does not count as finished.
        steps.update(names, "Unknown", "#4FC3F7");
        assertFalse(steps.isFinished());
        steps.update(names, "Resolved", "#4FC3F7");
        assertTrue(steps.isFinished());
    }

    @Test
    public void fastClickValidatorRefusesTapsWithinTheWindow() {
        // The first tap passes because startServer reset the last tap. A second tap 499 ms later
        // on the looper clock is refused, and one at 500 ms passes, so the 0.5 s window is
        // inclusive of its end.
        assertTrue(FastClickValidator.validate(0.5f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(FastClickValidator.validate(0.5f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(FastClickValidator.validate(0.5f));
    }
}
