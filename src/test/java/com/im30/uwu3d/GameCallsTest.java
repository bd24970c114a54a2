/*
 * Robolectric tests of the game-facing calls on the launched activity. Each test drives SDKInit,
 * SDKAddListener, SDKSendDataToNative or a query through ask, and checks the returned string or
 * the last message sent back to the game. The fixture from LaunchedApp gives activity, ask,
 * lastToGame, toGame and relaunch. Several tests change shadowed system services mid-test and
 * check that the answers follow.
 */
package com.im30.uwu3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Vibrator;

import com.evmerio.AppUtilManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Locale;

public class GameCallsTest extends LaunchedApp {
    /**
     * ask answers a TEST_ key with this key and value joined by an underscore, "a_b".
     */
    private static final String KEY_VALUE = "{\"key\":\"a\",\"value\":\"b\"}";

    @Test
    public void sdkInitAnswersThroughTheGivenListener() {
        activity.SDKInit();
        assertEquals("OnSDKInit {\"platform\":\"1\"}", lastToGame());
    }

    @Test
    public void addingTheListenerTellsTheCountryAndLanguage() {
        // The default locale is restored in finally, so a failed call can't leave France set for
        // later tests; France yields FR, fr and FR under keys 1 to 3.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            activity.SDKAddListener(this);
        } finally {
            Locale.setDefault(before);
        }
        assertEquals("setFromCountry {\"1\":\"FR\",\"2\":\"fr\",\"3\":\"FR\"}", lastToGame());
    }

    @Test
    public void appAndDeviceInfo() throws Exception {
        assertEquals(Build.VERSION.RELEASE, ask("PM_getSystemVersion", ""));
        assertEquals("25.1107.1", ask("PM_getVersionName", ""));
        assertEquals("876", ask("PM_getVersionCode", ""));
        assertTrue(new JSONObject(ask("PM_getMemoryStatus", "")).has("JavaHeap"));
        assertEquals("false", ask("PM_getIsInChina", ""));
        assertEquals("market_global", ask("PM_GetChannel", ""));
        assertEquals("false", ask("PM_getProxy", ""));
        assertEquals("false", ask("PM_getVPN", ""));
        // A direct proxy and a connected network of type 17 on the connectivity shadow turn both
        // answers to true.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setProxyForNetwork(null, ProxyInfo.buildDirectProxy("proxy.test", 3128));
        shadowOf(connectivity).setNetworkInfo(17, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                17, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("true", ask("PM_getProxy", ""));
        assertEquals("true", ask("PM_getVPN", ""));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void inChinaOnlyForACnLocale() {
        assertEquals("true", ask("PM_getIsInChina", ""));
    }

    @Test
    public void firstOpenIsTrueOnlyOnTheFirstAskOfAnInstall() throws Exception {
        // IsFirstLaunch(false) stays true when asked twice, so it doesn't use up the flag; the
        // first PM_getIsFirstOpen does, and the flag stays false after relaunch.
        assertTrue(AppUtilManager.getInstance().IsFirstLaunch(false));
        assertTrue(AppUtilManager.getInstance().IsFirstLaunch(false));
        assertEquals("true", ask("PM_getIsFirstOpen", ""));
        assertEquals("false", ask("PM_getIsFirstOpen", ""));
        relaunch();
        assertEquals("false", ask("PM_getIsFirstOpen", ""));
    }

    @Test
    public void permissionState() {
        // The answer is "2" with neither grant nor rationale, "3" once a rationale is due, and "1"
        // once granted; here the storage answer follows READ_MEDIA_IMAGES.
        assertEquals("2", ask("PM_GetHasCameraPermission", ""));
        assertEquals("2", ask("PM_GetWriteExternalStoragePermission", ""));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true);
        assertEquals("3", ask("PM_GetHasCameraPermission", ""));
        assertEquals("3", ask("PM_GetWriteExternalStoragePermission", ""));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        assertEquals("1", ask("PM_GetHasCameraPermission", ""));
        assertEquals("1", ask("PM_GetWriteExternalStoragePermission", ""));
        assertEquals("true", ask("PM_CanPushNotifications", ""));
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertEquals("false", ask("PM_CanPushNotifications", ""));
    }

    @Test
    public void testKeysEchoInBothDirections() {
        assertEquals("a_b", ask("TEST_x", KEY_VALUE));
        // Sending the same TEST_ key, instead of asking it, produces a message to the game.
        activity.SDKSendDataToNative("TEST_x", KEY_VALUE);
        assertEquals("TEST_sdkInvokeCshape {\"platform\":\"xibao5\"}", lastToGame());
    }

    @Test
    public void routingByNameAndTheEmptyKeyGuards() {
        // "PM_" matches anywhere and is checked first; Lang_ and FB_ come before TEST_.
        assertEquals("", ask("TEST_PM_x", KEY_VALUE));
        assertEquals("", ask("Lang_TEST_x", KEY_VALUE));
        assertEquals("", ask("", KEY_VALUE));
        assertEquals("", activity.SDKGetDataFromNative(null, KEY_VALUE));
        // toGame is cleared first, so a message from any of the four sends below would fail the
        // emptiness check.
        toGame.clear();
        activity.SDKSendDataToNative("TEST_PM_x", KEY_VALUE);
        activity.SDKSendDataToNative("FB_TEST_x", KEY_VALUE);
        activity.SDKSendDataToNative("", KEY_VALUE);
        activity.SDKSendDataToNative(null, KEY_VALUE);
        assertTrue(toGame.isEmpty());
    }

    @Test
    public void screenBrightnessIsClampedAndNegativeFollowsTheSystem() {
        // Each pair is input and expected window brightness: above 1 clamps to 1, zero rises to
        // 0.01, and any negative becomes -1, following the system.
        float[][] cases = {{0.5f, 0.5f}, {1.5f, 1f}, {0f, 0.01f}, {-7f, -1f}};
        for (float[] c : cases) {
            activity.SDKSendDataToNative("PM_SetScreenBrightness", String.valueOf(c[0]));
            assertEquals(c[1], activity.getWindow().getAttributes().screenBrightness, 0f);
        }
        // After the -7 case brightness is already -1, so this shows only that a non-number leaves
        // it at -1 without throwing.
        activity.SDKSendDataToNative("PM_SetScreenBrightness", "abc");
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void vibratorRunsForTheGivenTimeAndRefusesANonNumberBeforeForwarding() {
        activity.SDKSendDataToNative("GAME_SetVibrator", "200");
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        assertEquals(200, vibrator.getMilliseconds());
        // CancelVibrator stops it before the 200 ms are over.
        activity.CancelVibrator();
        assertFalse(vibrator.isVibrating());
        assertThrows(NumberFormatException.class, () -> activity.SDKSendDataToNative("GAME_SetVibrator", "abc"));
        // The count of 1 covers both sends: the valid one logged the call, while the non-number
        // threw before reaching that log.
        assertEquals(1, ShadowLog.getLogsForTag("SdkManager").stream()
                .filter(log -> log.msg.equals("SDKSendDataToNative:GAME_SetVibrator")).count());
    }
}
