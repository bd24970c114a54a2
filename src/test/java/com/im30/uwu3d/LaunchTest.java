/*
 * Drives MainActivity through launches and relaunches and checks what the app reports on start:
 * the install referrer, attribution data, the advertising id and whether a notification opened it.
 * Each test begins from the base class's launch, with the app's singletons reset, the main looper
 * settled and toGame emptied. relaunch destroys the activity and starts it again without resetting
 * those singletons, so state kept in them carries over. Answers are read back by asking the
 * activity for a key, as the engine does.
 */
package com.im30.uwu3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evmerio.AppUtilManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

public class LaunchTest extends LaunchedApp {

    @Test
    public void firstLaunchReadsTheInstallReferrerOnlyOnce() throws Exception {
        assertEquals("utm_source=google-play&utm_medium=organic", ask("PM_getGIRUrl", ""));
        JSONObject extra = new JSONObject(ask("PM_getGIRExtra", ""));
        assertEquals("25.1107.1", extra.getString("installVersion"));
        assertEquals("false", extra.getString("isInstantExperienceLaunched"));
        // The four timestamps only have to parse as long numbers; their values are not checked.
        for (String key : new String[]{"clickTs", "installTs", "clickServerTs", "installServerTs"}) {
            Long.parseLong(extra.getString(key));
        }
        // relaunch leaves the AppUtilManager singleton in place, so clearing its URL and then
        // getting null after the second launch shows the referrer is not read again.
        AppUtilManager.getInstance().setGIRUrl(null);
        relaunch();
        assertNull(ask("PM_getGIRUrl", ""));
    }

    @Test
    public void attributionAnswersTheEngineAndTracksTheFirstLaunchOnly() throws Exception {
        String conversion = "{\"af_status\":\"Organic\",\"is_first_launch\":true}";
        // unityOut holds what the launch printed to standard output, which is where the engine
        // messages appear.
        assertTrue(unityOut.contains("UnitySendMessage AppsFlyerObjectScript.onConversionDataSuccess: " + conversion));
        assertTrue(unityOut.contains("UnitySendMessage AppsFlyerObjectScript.requestResponseReceived: {\"statusCode\":200}"));
        assertEquals(conversion, ask("PM_getAFInitInfo", "onConversionDataSuccess"));
        assertEquals("true", ask("PM_getIsFirstOpen", ""));
        relaunch();
        assertTrue(unityOut.contains("\"is_first_launch\":false"));
        // ShadowLog keeps the logs of both launches, so a count of one means the start was tracked
        // on the first launch only.
        assertEquals(1, ShadowLog.getLogsForTag("AppsFlyer").stream()
                .filter(log -> log.msg.contains("state_AppFlyerStart_Andorid")).count());
    }

    @Test
    public void adIdReachesTheGame30SecondsAfterEachLaunch() throws Exception {
        // start() empties toGame after settling, so the clock counts from the launch: nothing has
        // arrived at 29.9 s, and the message arrives at exactly 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29900));
        assertTrue(toGame.stream().noneMatch(sent -> sent.startsWith("setGaid")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String sent = lastToGame();
        // The id is sent under key "1" as a 36-character lowercase UUID.
        assertTrue(sent, sent.matches("setGaid \\{\"1\":\"[0-9a-f-]{36}\"}"));
        relaunch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The second launch sends the same id again, since its last message equals the first one.
        assertEquals(sent, lastToGame());
        AdvertisingIdClient.setLimitAdTracking(activity, true);
        relaunch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // With ad tracking limited, no setGaid arrives in the 30 s after launch.
        assertTrue(toGame.stream().noneMatch(message -> message.startsWith("setGaid")));
    }

    @Test
    public void notificationLaunchIsReportedToTheGame() {
        // A local notification id alone is reported with the title Local and an empty message,
        // with the two parts joined by _@___@_.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("com.unity.NotificationID", "7"));
        assertEquals("Local_@___@_", ask("PM_IsOpenFromNotice", ""));
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "m1")
                .putExtra("title", "T").putExtra("msg", "M"));
        assertEquals("T_@___@_M", ask("PM_IsOpenFromNotice", ""));
        // An intent without notification extras makes the next answer an empty string.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("", ask("PM_IsOpenFromNotice", ""));
    }

    @Test
    public void progressIntentNotifyOutcomes() {
        // Returns 0 for null or for an intent with no extras, -1 when the extras hold no known
        // notification key, and 1 when one is found.
        assertEquals(0, AppUtilManager.progressIntentNotify(null));
        assertEquals(0, AppUtilManager.progressIntentNotify(new Intent()));
        assertEquals(-1, AppUtilManager.progressIntentNotify(new Intent().putExtra("other", "x")));
        // When an intent has both a local id and a message id, the local id decides the report.
        assertEquals(1, AppUtilManager.progressIntentNotify(new Intent().putExtra("google.message_id", "m1")
                .putExtra("title", "T").putExtra("com.unity.NotificationID", "7")));
        assertEquals("Local_@___@_", ask("PM_IsOpenFromNotice", ""));
        // A bare message_id with no title is reported as firebase with the message unknown.
        assertEquals(1, AppUtilManager.progressIntentNotify(new Intent().putExtra("message_id", "m2")));
        assertEquals("firebase_@___@_unknown", ask("PM_IsOpenFromNotice", ""));
    }
}
