/*
 * Calls helpers outside any launch flow, against the launched activity: the Play update check,
 * bundle logging, device and identifier helpers, folder copying and deletion, and the billing
 * broadcast receiver. Each test reads its results from return values, callbacks or the log lines
 * ShadowLog gathers under the helper's tag. Device state such as the Android id, operator codes
 * and file system statistics is set through Robolectric shadows before the call that reads it.
 */
package com.im30.uwu3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.evmerio.AppIdentifier.AppIdentifier;
import com.evmerio.AppIdentifier.Hex;
import com.evmerio.AppUtilManager;
import com.evmerio.BundlePrinter;
import com.evmerio.GooglePlayUpdateChecker;
import com.evmerio.utils.Device;
import com.fennotec.IabBroadcastReceiver;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class PublicCallsTest extends LaunchedApp {

    /**
     * Returns the messages logged under one tag during the whole test, in order.
     */
    private List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * Collects each callback answer as "hasUpdate available current" or as the error text. The
     * joined string is read as soon as check returns, so an answer delivered later would leave it
     * empty.
     */
    private String check() {
        List<String> answers = new ArrayList<>();
        GooglePlayUpdateChecker.check(activity, new GooglePlayUpdateChecker.Callback() {
            @Override
            public void onChecked(boolean hasUpdate, long availableVersionCode, long currentVersionCode) {
                answers.add(hasUpdate + " " + availableVersionCode + " " + currentVersionCode);
            }

            @Override
            public void onError(Exception e) {
                answers.add(e.toString());
            }
        });
        return String.join("|", answers);
    }

    @Test
    public void updateCheckFollowsTheStore() {
        // With nothing published, -1 is reported as the available code; the installed code is 876.
        assertEquals("false -1 876", check());
        AppUpdateManager.publishVersionCode(activity, 876);
        // An equal published code is not an update, and no update flow is logged.
        assertEquals("false 876 876", check());
        assertTrue(logs("AppUpdateManager").isEmpty());
        AppUpdateManager.publishVersionCode(activity, 900);
        assertEquals("true 900 876", check());
        // A higher code starts an update flow, which is logged with its version.
        assertTrue(logs("AppUpdateManager").get(0).startsWith("update flow started: version 900"));
        AppUpdateManager.publishVersionCode(activity, 901, AppUpdateType.FLEXIBLE);
        // The FLEXIBLE update type still counts as an update.
        assertEquals("true 901 876", check());
    }

    @Test
    public void bundlePrinterLogsAnIndentedTree() {
        Bundle nested = new Bundle();
        nested.putString("title", "T");
        Bundle bundle = new Bundle();
        bundle.putStringArray("tags", new String[]{"a", "b"});
        bundle.putBundle("notification", nested);
        bundle.putStringArrayList("list", new ArrayList<>(List.of("x", "y")));
        // Arrays print inline, nested bundles print as an indented block under their key, and
        // lists print one item per line between brackets.
        BundlePrinter.printBundleExtras(bundle);
        List<String> lines = logs("BundlePrinter");
        assertTrue(lines.containsAll(List.of("tags: [a, b]", "notification:", "    title: T", "list: [", "    x", "    y", "]")));
        // The size line counts only the three top-level keys.
        assertEquals(List.of("----- BUNDLE CONTENTS START -----", "Bundle size: 3"), lines.subList(0, 2));
        BundlePrinter.printBundleExtras(new Bundle());
        // The empty bundle's message is the first line logged after the first call's lines, hence
        // the index lines.size().
        assertEquals("Bundle is null or empty", logs("BundlePrinter").get(lines.size()));
    }

    @Test
    public void deviceHelpers() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c81d4e6b705");
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkOperator("310410");
        // With only a network operator set, its code is returned; once a SIM operator is set, the
        // SIM code is returned instead.
        assertEquals("310410", Device.getIMSI());
        shadowOf(telephony).setSimOperator("310260");
        assertEquals("310260", Device.getIMSI());
        assertTrue(Device.getHandSetInfo().matches("Model:.*,SimProvider:310260,NetWork:.*"));
        assertEquals("3f2a9c81d4e6b705", Device.getAndroidId());
        // The device UUID is the same on repeated calls.
        assertEquals(Device.getDeviceUuid(), Device.getDeviceUuid());
        assertTrue(Device.getNavigationBarHeight() > 0);
        // Free blocks / 1024 * block size, in KiB: 2048 blocks of 4096 bytes give 8192.
        ShadowStatFs.registerStats(activity.getFilesDir(), 4096, 2048, 2048);
        assertTrue(Device.hasEnoughSpace(8192));
        assertFalse(Device.hasEnoughSpace(8193));
        // 1023 / 1024 is 0 in integer division, so 0 KiB counts as free and even 1 KiB is refused.
        ShadowStatFs.registerStats(activity.getFilesDir(), 4096, 1023, 1023);
        assertFalse(Device.hasEnoughSpace(1));
    }

    @Test
    public void identifiersAreKeptPerInstallAndHexRoundTrips() {
        String stored = UUID.randomUUID().toString();
        activity.getSharedPreferences("AppIdentifier", Context.MODE_PRIVATE).edit().putString("UUIDDevice", stored).commit();
        // A UUID already stored under AppIdentifier/UUIDDevice is returned as it is; a null
        // context gives null.
        assertEquals(stored, AppIdentifier.GenerateUUIDDevice(activity));
        assertNull(AppIdentifier.GenerateUUIDDevice(null));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, AppIdentifier.MM_APP_IDENTIFIER_INVALID_ANDROID_ID);
        // The invalid Android id value is turned into an empty string.
        assertEquals("", AppIdentifier.GetAndroidId(activity));
        byte[] first = new byte[36];
        byte[] second = new byte[36];
        // Writes a 36-character UUID into the buffer; here the two different game ids give the
        // same bytes.
        AppIdentifier.GenerateUUIDApp(activity, "game-7", first);
        AppIdentifier.GenerateUUIDApp(activity, "game-8", second);
        UUID.fromString(new String(first));
        assertArrayEquals(first, second);
        // GenerateRandomUUID overwrites the buffer with a different UUID.
        AppIdentifier.GenerateRandomUUID(second);
        assertNotEquals(new String(first), new String(second));
        // The SHA-1 of "abc", as lowercase hex.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", AppIdentifier.GetSHA1("abc"));
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, Hex.DecodeHexString(Hex.EncodeHexString(new byte[]{0x0a, (byte) 0xff})));
        assertArrayEquals(new byte[]{(byte) 0xab}, Hex.DecodeHexString("AB"));
        // Uppercase hex decodes; an odd-length string gives null.
        assertNull(Hex.DecodeHexString("abc"));
    }

    @Test
    public void copyFolderReplacesTheTargetAndDeleteFolderRemovesIt() throws Exception {
        File source = new File(activity.getCacheDir(), "save");
        new File(source, "maps").mkdirs();
        Files.writeString(new File(source, "maps/island.map").toPath(), "sand");
        File target = new File(activity.getFilesDir(), "backup");
        target.mkdirs();
        Files.writeString(new File(target, "old.dat").toPath(), "old");
        // Copying replaces the target: old.dat, which only the target had, is gone afterwards.
        assertTrue(AppUtilManager.copyFolder(source.getPath(), target.getPath()));
        assertEquals("sand", Files.readString(new File(target, "maps/island.map").toPath()));
        assertFalse(new File(target, "old.dat").exists());
        Files.createSymbolicLink(new File(source, "maps/gone.map").toPath(), new File(source, "nowhere").toPath());
        // A dangling symbolic link in the source makes the copy fail.
        assertFalse(AppUtilManager.copyFolder(source.getPath(), target.getPath()));
        assertFalse(AppUtilManager.copyFolder(new File(source, "missing").getPath(), target.getPath()));
        // After the failed copies, the maps folder copied earlier is no longer in the target.
        assertFalse(new File(target, "maps").exists());
        // DeleteFolder returns true when it removes the folder and false when there is no folder.
        assertTrue(AppUtilManager.DeleteFolder(target.getPath()));
        assertFalse(target.exists());
        assertFalse(AppUtilManager.DeleteFolder(target.getPath()));
    }

    @Test
    public void iabReceiverHandsAnyBroadcastToItsListener() {
        List<String> received = new ArrayList<>();
        activity.registerReceiver(new IabBroadcastReceiver(() -> received.add("got")), new IntentFilter("any.action"), Context.RECEIVER_EXPORTED);
        // A receiver with a null listener takes the broadcast without adding anything, so only one
        // entry is received.
        activity.registerReceiver(new IabBroadcastReceiver(null), new IntentFilter("any.action"), Context.RECEIVER_EXPORTED);
        activity.sendBroadcast(new Intent("any.action"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("got"), received);
    }
}
