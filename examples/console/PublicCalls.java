/*
 * Launches the main activity once, gives the device an id, a SIM operator and storage figures,
 * then calls a fixed sequence of public helpers and prints each result under a label from L1 to
 * L6. Runs as a single test through GameConsole.run, which exits with 0 only if the test passes.
 * The order matters: the update check runs before and after a version is published, and log output
 * goes to the console only for the L1 and L2 calls.
 */
package console;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.Context;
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
import com.im30.uwu3d.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Calls each public helper that the game does not reach, on made-up input, in the launched app,
 * and prints what comes back (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class PublicCalls {
    public static void main(String[] args) {
        GameConsole.run(PublicCalls.class);
    }

    private static void print(String text) {
        System.out.println(text);
    }

    @Test
    public void callEach() throws Exception {
        // The activity is built without an intent and taken through setup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The device's id, which every real device has and Robolectric's lacks.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c81d4e6b705");
        // Its SIM, and 500000 free blocks of 4096 bytes in its internal storage.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator("310260");
        // The arguments are the total, free and available block counts: 1000000, 500000 and
        // 500000.
        ShadowStatFs.registerStats(activity.getFilesDir(), 1000000, 500000, 500000);
        // Lets the update checker's and BundlePrinter's log lines appear on the console.
        ShadowLog.stream = System.out;
        // Prints both outcomes of a check, so success and failure are both visible.
        GooglePlayUpdateChecker.Callback callback = new GooglePlayUpdateChecker.Callback() {
            @Override
            public void onChecked(boolean hasUpdate, long availableVersionCode, long currentVersionCode) {
                print("L1 onChecked(" + hasUpdate + ", " + availableVersionCode + ", " + currentVersionCode + ")");
            }

            @Override
            public void onError(Exception e) {
                print("L1 onError " + e);
            }
        };
        // The first check runs before any version is published and the second after version 900
        // is, so the two printed lines can be compared.
        GooglePlayUpdateChecker.check(activity, callback);
        print("L1 the store publishes version 900");
        AppUpdateManager.publishVersionCode(activity, 900);
        GooglePlayUpdateChecker.check(activity, callback);

        // Covers a string, a long, a string array, a string list and a nested bundle holding an
        // int array.
        Bundle nested = new Bundle();
        nested.putString("title", "T");
        nested.putIntArray("ids", new int[]{1, 2});
        Bundle bundle = new Bundle();
        bundle.putString("msg", "hello");
        bundle.putLong("sent", 1700000000000L);
        bundle.putStringArray("tags", new String[]{"a", "b"});
        bundle.putBundle("notification", nested);
        bundle.putStringArrayList("list", new java.util.ArrayList<>(List.of("x", "y")));
        BundlePrinter.printBundleExtras(bundle);
        // Stops the log output for the remaining calls.
        ShadowLog.stream = null;

        print("L3 getHandSetInfo " + Device.getHandSetInfo());
        print("L3 getIMSI " + Device.getIMSI());
        // Each helper here is called twice in one line, which shows whether repeated calls return
        // the same value.
        print("L3 getDeviceUuid " + Device.getDeviceUuid() + " then " + Device.getDeviceUuid());
        print("L3 getAndroidId " + Device.getAndroidId());
        print("L3 getNavigationBarHeight " + Device.getNavigationBarHeight());
        // 500000 available blocks of 4096 bytes make 2048000000 bytes, or 2000000 KiB; 1024 KiB
        // lies below that and 4000000 KiB above it.
        print("L3 hasEnoughSpace(1024 KiB) " + Device.hasEnoughSpace(1024) + ", hasEnoughSpace(4000000 KiB) " + Device.hasEnoughSpace(4000000));

        print("L4 GenerateUUIDDevice " + AppIdentifier.GenerateUUIDDevice(activity) + " then " + AppIdentifier.GenerateUUIDDevice(activity));
        // 36 bytes is the length of a textual UUID (32 hex digits plus 4 hyphens). The helper
        // fills the array, and the same buffer is reused for the random UUID.
        byte[] uuid = new byte[36];
        AppIdentifier.GenerateUUIDApp(activity, "game-7", uuid);
        print("L4 GenerateUUIDApp " + new String(uuid, StandardCharsets.US_ASCII));
        AppIdentifier.GenerateRandomUUID(uuid);
        print("L4 GenerateRandomUUID " + new String(uuid, StandardCharsets.US_ASCII));
        print("L4 GetSHA1(\"abc\") " + AppIdentifier.GetSHA1("abc"));
        // "abc" has an odd number of hex digits.
        print("L4 Hex.EncodeHexString({0x0a, 0xff}) " + Hex.EncodeHexString(new byte[]{0x0a, (byte) 0xff})
                + ", DecodeHexString(\"0aFF\") " + Arrays.toString(Hex.DecodeHexString("0aFF"))
                + ", DecodeHexString(\"abc\") " + Arrays.toString(Hex.DecodeHexString("abc")));

        // Builds save/slot1.dat and save/maps/island.map, copies the tree into files/backup and
        // reads both files back, which shows that the nested folder is copied too.
        File source = new File(activity.getCacheDir(), "save");
        new File(source, "maps").mkdirs();
        Files.writeString(new File(source, "slot1.dat").toPath(), "level=3");
        Files.writeString(new File(source, "maps/island.map").toPath(), "sand");
        File target = new File(activity.getFilesDir(), "backup");
        print("L5 copyFolder " + AppUtilManager.copyFolder(source.getPath(), target.getPath())
                + ": " + Files.readString(new File(target, "slot1.dat").toPath()) + ", " + Files.readString(new File(target, "maps/island.map").toPath()));
        // exists() is checked after the delete returns.
        print("L5 DeleteFolder " + AppUtilManager.DeleteFolder(target.getPath()) + ", exists after: " + target.exists());

        // The receiver's listener prints when a broadcast arrives. It is registered with an
        // explicit export flag for the action that is broadcast next.
        IabBroadcastReceiver receiver = new IabBroadcastReceiver(() -> print("L6 receivedBroadcast"));
        activity.registerReceiver(receiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"), Context.RECEIVER_EXPORTED);
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        // Delivery is queued on the main looper; idling it runs the receiver before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
