package com.im30.uwu3d;

import static console.GameConsole.PERMISSION_NAMES;
import static console.GameConsole.PERMISSION_REQUEST;
import static console.GameConsole.PERMISSION_RESULTS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.evmerio.AppUtilManager;
import com.evmerio.SdkListener;
import com.evmerio.SdkManager;
import com.evmerio.TakePhotoController;
import com.fenlarix.AppLaunch;

import console.GameConsole;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** MainActivity launched as Android launches it, with the test as the game's listener. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedApp implements SdkListener {
    protected final List<String> toGame = new ArrayList<>();
    protected String unityOut;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Override
    public void SendDataToGame(String name, String msg) {
        toGame.add(name + " " + msg);
    }

    @Override
    public Object GetDataFromGame(String name, String param) {
        return "";
    }

    @Before
    public void launch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test is a new process: the app's singletons start afresh.
        for (Class<?> singleton : new Class<?>[]{SdkManager.class, AppUtilManager.class, AppLaunch.class, TakePhotoController.class}) {
            Field instance = singleton.getDeclaredField("Instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // FileProvider keeps the folders of the first test that used it; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        start();
    }

    /** Launches MainActivity; what the engine is sent meanwhile is kept in unityOut. */
    protected void start() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
            controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
            activity = controller.get();
            activity.SDKAddListener(this);
            settle();
            toGame.clear();
        } finally {
            System.setOut(out);
        }
        unityOut = captured.toString();
    }

    /** Closes the activity and launches it again in the same install. */
    protected void relaunch() throws Exception {
        controller.pause().stop().destroy();
        start();
    }

    protected String lastToGame() {
        return toGame.isEmpty() ? null : toGame.get(toGame.size() - 1);
    }

    /** As the game console does: runs the main thread until the app's background threads are done. */
    protected static void settle() throws InterruptedException {
        GameConsole.settleApp();
    }

    protected String ask(String key, String msg) {
        return activity.SDKGetDataFromNative(key, msg);
    }

    /** The activities started since the last look, for a result or not, in the order started. */
    protected List<ShadowActivity.IntentForResult> started() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            started.add(0, next);
        }
        return started;
    }

    /** Answers the last permission request as the platform does, granting what is granted. */
    protected void grant(int... results) throws Exception {
        Intent request = null;
        for (ShadowActivity.IntentForResult started : started()) {
            request = PERMISSION_REQUEST.equals(started.intent.getAction()) ? started.intent : request;
        }
        String[] names = request.getStringArrayExtra(PERMISSION_NAMES);
        for (int i = 0; i < results.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(activity.getApplication()).grantPermissions(names[i]);
            }
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
        settle();
    }

    /**
     * Answers the activity last started for a result as the camera, picker or crop app does: the
     * image is written to its EXTRA_OUTPUT, or put in the device's gallery and returned as data.
     */
    protected void answer(int resultCode, byte[] image) throws Exception {
        List<ShadowActivity.IntentForResult> started = started();
        Intent request = started.get(started.size() - 1).intent;
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent data = null;
        if (image != null && output == null) {
            File picked = new File(Environment.getExternalStorageDirectory(), "Pictures/picked.png");
            picked.getParentFile().mkdirs();
            Files.write(picked.toPath(), image);
            data = new Intent().setData(Uri.fromFile(picked));
        } else if (image != null) {
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                out.write(image);
            }
        }
        shadowOf(activity).receiveResult(request, resultCode, data);
        settle();
    }
}
