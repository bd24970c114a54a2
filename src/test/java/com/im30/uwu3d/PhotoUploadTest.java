/*
 * Exercises the photo upload flow from end to end. The engine asks for a photo, and the app
 * requests permissions, starts the camera or album and then a crop activity, saves the result and
 * reports it with an UploadImageCallBack message. Results are fed in through the base class's
 * grant and answer helpers, or by calling onRequestPermissionsResult and onActivityResult directly
 * to reach single branches. Code 0 takes the camera path and code 1 the album path. The failures
 * checked here are reported as FAILED, while a cancelled camera or crop sends nothing.
 */
package com.im30.uwu3d;

import static console.GameConsole.PERMISSION_NAMES;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.evmerio.TakePhotoController;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.List;

public class PhotoUploadTest extends LaunchedApp {
    /**
     * The callback sent on failure: an empty path under "1" and "3" under "2", the same value that
     * a successful upload carries there.
     */
    private static final String FAILED = "UploadImageCallBack {\"1\":\"\",\"2\":\"3\"}";

    /**
     * Encodes a blank 40 by 30 bitmap as PNG, so the camera, picker and crop answers carry image
     * bytes that can be decoded.
     */
    private static byte[] image() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Sends the upload request the way the engine would: uid names the saved file and code picks
     * camera or album.
     */
    private void upload(String uid, int code) {
        activity.SDKSendDataToNative("PM_OnUploadPhoto", "{\"uid\":\"" + uid + "\",\"code\":" + code + ",\"funType\":3}");
    }

    /**
     * The cropped image must be saved as uid_UploadIcon.jpg in the external cache, and its
     * absolute path must be the last thing sent to the game.
     */
    private void assertSaved(String uid) throws Exception {
        File saved = new File(activity.getExternalCacheDir(), uid + "_UploadIcon.jpg");
        assertTrue(saved.length() > 0);
        JSONObject sent = new JSONObject(lastToGame().substring("UploadImageCallBack ".length()));
        assertEquals(saved.getAbsolutePath(), sent.getString("1"));
        assertEquals("3", sent.getString("2"));
    }

    @Test
    public void photoFromTheCameraOrTheAlbumIsCroppedSavedAndSent() throws Exception {
        upload("42", 0);
        // A denied permission ends the request at once with the failure callback.
        grant(PackageManager.PERMISSION_DENIED);
        assertEquals(FAILED, lastToGame());
        upload("42", 0);
        grant(PackageManager.PERMISSION_GRANTED);
        // The first answer comes from the camera and the second from the crop app; only after both
        // is the file saved.
        answer(Activity.RESULT_OK, image());
        answer(Activity.RESULT_OK, image());
        assertSaved("42");
        upload("43", 1);
        grant(PackageManager.PERMISSION_GRANTED);
        // Here the first answer comes from the album picker, followed by the crop.
        answer(Activity.RESULT_OK, image());
        answer(Activity.RESULT_OK, image());
        assertSaved("43");
    }

    @Test
    public void permissionAndSettingsCalls() throws Exception {
        activity.SDKSendDataToNative("PM_RequestCameraPermission", "");
        // The camera permission is asked for 500 ms after the call: nothing has started at 499 ms,
        // and the request appears at 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertTrue(started().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        List<ShadowActivity.IntentForResult> asked = started();
        assertEquals(TakePhotoController.PERMISSION_ONLY_REQUEST, asked.get(0).requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.get(0).intent.getStringArrayExtra(PERMISSION_NAMES));
        // An empty result with no names or grants must send no upload callback, which is checked
        // at the end.
        shadowOf(activity).receiveResult(asked.get(0).intent, Activity.RESULT_OK, new Intent());
        activity.SDKSendDataToNative("PM_RequestPushPermission", "");
        // The push permission request starts without the clock being advanced.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                started().get(0).intent.getStringArrayExtra(PERMISSION_NAMES));
        activity.SDKSendDataToNative("PM_GuideToSetPermission", "");
        activity.SDKSendDataToNative("PM_JumpPushPermission", "");
        // started() returns the two settings screens in the order they were opened: app details
        // first, then notification settings.
        List<ShadowActivity.IntentForResult> settings = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.get(0).intent.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.get(0).intent.getData());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.get(1).intent.getAction());
        assertEquals(activity.getPackageName(), settings.get(1).intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertTrue(toGame.stream().noneMatch(sent -> sent.startsWith("UploadImageCallBack")));
    }

    @Test
    public void permissionResultBranches() throws Exception {
        String[] storageAndCamera = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        int storageCode = TakePhotoController.WRITE_EXTERNAL_STORAGE_REQUEST_CODE;
        // The album flow asked: the shared storage code needs only the first permission.
        upload("43", 1);
        grant(PackageManager.PERMISSION_DENIED);
        assertEquals(FAILED, lastToGame());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Called by hand with a single result; with READ_MEDIA_IMAGES granted, the album picker
        // opens.
        activity.onRequestPermissionsResult(storageCode, storageAndCamera, new int[]{0});
        assertEquals(Intent.ACTION_PICK, started().get(0).intent.getAction());
        // The camera flow asked: it goes on only when CAMERA, the second, is granted too.
        upload("42", 0);
        grant(PackageManager.PERMISSION_DENIED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // CAMERA is granted on the device but reported denied in the results, and no activity
        // starts, so the results array is what decides.
        activity.onRequestPermissionsResult(storageCode, storageAndCamera, new int[]{0, -1});
        assertTrue(started().isEmpty());
        activity.onRequestPermissionsResult(storageCode, storageAndCamera, new int[]{0, 0});
        assertEquals("android.media.action.IMAGE_CAPTURE", started().get(0).intent.getAction());
        toGame.clear();
        // A permission-only request sends nothing to the game, even when every permission is
        // denied.
        activity.onRequestPermissionsResult(TakePhotoController.PERMISSION_ONLY_REQUEST, storageAndCamera, new int[]{-1, -1});
        assertTrue(toGame.isEmpty());
        // Empty results on the storage code or the camera code count as a failure, and each sends
        // FAILED once.
        activity.onRequestPermissionsResult(storageCode, new String[0], new int[0]);
        activity.onRequestPermissionsResult(TakePhotoController.PERMISSION_CAMERA, new String[0], new int[0]);
        assertEquals(List.of(FAILED, FAILED), toGame);
    }

    @Test
    public void activityResultCases() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // No capture was started in this process, so there is no file to crop.
        shadow.callOnActivityResult(TakePhotoController.TAKE_PICTURE, Activity.RESULT_OK, null);
        shadow.callOnActivityResult(TakePhotoController.CHOOSE_PICTURE, Activity.RESULT_OK, null);
        shadow.callOnActivityResult(TakePhotoController.CHOOSE_PICTURE, Activity.RESULT_OK, new Intent());
        // An unknown request code also ends in the failure callback.
        shadow.callOnActivityResult(4321, Activity.RESULT_OK, null);
        // Only the last four messages are compared, one for each call above, in order.
        assertEquals(List.of(FAILED, FAILED, FAILED, FAILED), toGame.subList(toGame.size() - 4, toGame.size()));
        toGame.clear();
        // Granting both permissions up front lets upload go straight to the camera with no grant
        // step.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        upload("42", 0);
        // A cancelled camera sends nothing.
        answer(Activity.RESULT_CANCELED, null);
        upload("42", 0);
        // An OK camera result with no image bytes still moves on to the crop activity; peek leaves
        // it queued for the next answer.
        answer(Activity.RESULT_OK, null);
        assertEquals("com.android.camera.action.CROP", shadow.peekNextStartedActivityForResult().intent.getAction());
        answer(Activity.RESULT_CANCELED, null);
        // Neither cancel sent a failure callback.
        assertTrue(toGame.isEmpty());
    }
}
