package com.im30.uwu3d;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.evmerio.SdkListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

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
        } finally {
            System.setOut(out);
        }
        unityOut = captured.toString();
    }

    /** Closes the activity and launches it again in the same install. */
    protected void relaunch() throws Exception {
        controller.pause().stop().destroy();
        toGame.clear();
        start();
    }

    protected String lastToGame() {
        return toGame.isEmpty() ? null : toGame.get(toGame.size() - 1);
    }

    /** Runs the main thread's work until the app's background threads hand it nothing more. */
    protected static void settle() throws InterruptedException {
        for (int quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    protected String ask(String key, String msg) {
        return activity.SDKGetDataFromNative(key, msg);
    }
}
