/*
 * Runs a photo upload flow for the game: OnUploadPhoto opens the camera or the gallery, asking for
 * runtime permissions first when they are missing, and the host activity must forward its
 * onActivityResult and onRequestPermissionsResult calls here for the flow to go on. A captured or
 * picked image is sent to a crop activity, the cropped JPEG is saved again into the external cache
 * directory, and its path is reported to the game as JSON together with the request's funType. An
 * empty path stands for failure. State is shared through the singleton, through static fields
 * holding the pending request while a permission dialog is open, and through tempUriFile, which
 * holds first the capture target and then the crop output. Helpers for checking and requesting
 * camera, storage and notification permissions sit alongside the flow.
 */
package com.evmerio;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.evmerio.utils.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;

/**
 * init must be called with the activity before any other method, since nearly every method uses
 * mActivity without a null check.
 */
public class TakePhotoController {

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult; the two CLIP codes
     * are also the crop request codes, and cropPhoto uses CLIP_CHOOSED_PICTURE to tell a gallery
     * Uri from a camera Uri.
     */
    public static final int TAKE_PICTURE = 7200;
    public static final int CHOOSE_PICTURE = 7201;
    public static final int CLIP_TAKEN_PICTURE = 7202;
    public static final int CLIP_CHOOSED_PICTURE = 7203;
    public static final int ACC_SETTING_REQUEST_CODE  = 7204;
    /**
     * openCamera sets this to the camera output Uri, then setCropIntentParams replaces it with the
     * crop output Uri, so saveImg reads whichever was set last.
     */
    private Uri tempUriFile;
    private Activity mActivity;
    /**
     * volatile is required for the double-checked locking in getInstance, so no thread sees a
     * partly built instance.
     */
    private static volatile TakePhotoController Instance = null;
    /**
     * Set by OnUploadPhoto and echoed to the game under key "2" with every result, failures
     * included.
     */
    private static int m_funType;

    // 外部存储器
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;
    public static final int PERMISSION_CAMERA = 2;
    public static final int PERMISSION_ONLY_REQUEST = 3;
    // 权限请求
    private static final int showPicturePicker1Button = 1;
    private static final int showPicturePicker2Button = 2;
    private static int whichButtonRequestPermission;

    /**
     * The first null check skips locking once the instance exists, and the second stops two
     * threads that both passed the first check from each creating one.
     */
    public static TakePhotoController getInstance() {
        if(Instance == null){
            synchronized (TakePhotoController.class){
                if(Instance == null){
                    Instance = new TakePhotoController();
                }
            }
        }
        return  Instance;
    }

    private static final String TAG = "Unity TakePhoto";
    private static final String IMAGE_UNSPECIFIED = "image/*";


    public void init(Activity act) {
        mActivity = act;
    }

    public Activity getCurActivity() {
        return mActivity;
    }

    private boolean checkCameraHardware() {
        if (mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * gameUid and index are set only when the camera or gallery is actually launched; gameUid
     * names the saved file. temp_uid and temp_idx hold the arguments while a permission dialog is
     * open, so the result handler can repeat the same call.
     */
    private static String gameUid = "";
    private static String temp_uid = "";
    private static int temp_idx;
    private static int index = -1;

    /**
     * Takes one of three paths: request CAMERA alone on API 29+, request storage and camera
     * together on API 23 to 28, or launch the capture when nothing is missing.
     */
    private void openCamera(String uid, int idx) {
        Log.d(TAG, "call TakePhotoController.openCamera " + uid + idx);
        if (isGreaterOrEqualV7()) {
            try {
                // Calls StrictMode's hidden disableDeathOnFileUriExposure through reflection, so
                // passing a file Uri on API 24+ does not throw; any failure is only logged.
                Method method = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                method.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 相机权限处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isHasCameraPermission()) {
            temp_uid = uid;
            temp_idx = idx;
            whichButtonRequestPermission = showPicturePicker1Button;
            ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.CAMERA}, PERMISSION_CAMERA);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (!isHasWriteExternalStoragePermission() || !isHasCameraPermission())) {
            temp_uid = uid;
            temp_idx = idx;
            whichButtonRequestPermission = showPicturePicker1Button;
            ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        } else {
            // Without camera hardware the same request falls back to the gallery.
            if (checkCameraHardware()) {
                gameUid = uid;
                index = idx;
                Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (isGreaterOrEqualV7()) {
                    // These flags let the camera app write into the FileProvider Uri given as
                    // EXTRA_OUTPUT.
                    intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                // The camera writes the photo to this Uri instead of returning it, and the
                // TAKE_PICTURE result reads it back from tempUriFile, so it must be stored before
                // launching.
                this.tempUriFile = GetTakePicOutPutUri();
                intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                        this.tempUriFile);
                getCurActivity()
                        .startActivityForResult(intentFromCapture, TAKE_PICTURE);
            }else{
                openAlbum(uid, idx);
            }
        }
    }

    // 相册申请权限
    private void openAlbum(String uid, int idx) {
        // On API 33+ isHasWriteExternalStoragePermission checks READ_MEDIA_IMAGES, which matches
        // the permission requested just below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isHasWriteExternalStoragePermission()) {
            temp_uid = uid;
            temp_idx = idx;
            whichButtonRequestPermission = showPicturePicker2Button;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            }
        } else {
            // 进入相册选择
            gameUid = uid;
            index = idx;
            Intent localIntent;
            if(isGreaterOrEqualV4_4()) {
                localIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }else{
                localIntent = new Intent(Intent.ACTION_GET_CONTENT);
            }
            localIntent.setDataAndType(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    IMAGE_UNSPECIFIED);
            mActivity.startActivityForResult(localIntent,
                    CHOOSE_PICTURE);
        }
    }

    /**
     * This must match the authority of a FileProvider registered for the app, or
     * FileProvider.getUriForFile throws IllegalArgumentException.
     */
    private String GetProviderAuthority(){
        return mActivity.getPackageName().concat(".provider");
    }

    /**
     * The name is fixed, so each capture replaces the previous file; deleting and then creating
     * leaves an empty file for the camera to fill. Errors are only logged and a Uri is returned
     * anyway.
     */
    private Uri GetTakePicOutPutUri() {
        File file = new File(mActivity.getExternalCacheDir().getAbsolutePath(), GetCaptureImageName());
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Uri uri;
        if (isGreaterOrEqualV7()) {//7.0及以上
            uri = FileProvider.getUriForFile(mActivity, GetProviderAuthority(), file);
        } else {//7.0以下
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    private boolean isXiaomi(){
        return Build.MANUFACTURER.equals("Xiaomi");
    }

    private boolean isGreaterOrEqualV4_4(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    private boolean isGreaterOrEqualV11(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    private boolean isGreaterOrEqualV7(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * File.createTempFile adds a unique part, for example screenshot123.jpg. On devices matched by
     * the manufacturer check on API 30+, the file goes in the public Pictures directory with a
     * file Uri. Elsewhere it goes in the app's own Pictures directory, with a FileProvider Uri on
     * API 24+. Returns null if the file cannot be created.
     */
    private Uri GetClipOutPutUri() {
        try {
            File file;
            Uri uri;
            if (isXiaomi() && isGreaterOrEqualV11()) {
                file = File.createTempFile("screenshot", ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                uri = Uri.fromFile(file);
            } else {
                file = File.createTempFile("screenshot", ".jpg", mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                if (isGreaterOrEqualV7()) {//7.0及以上
                    uri = FileProvider.getUriForFile(mActivity, GetProviderAuthority(), file);
                } else {//7.0以下
                    uri = Uri.fromFile(file);
                }
            }
            return uri;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }


    /**
     * Returns 1 when granted, 2 when no rationale should be shown, and 3 when it should. On API 23
     * to 28, 3 needs a rationale for both permissions. For example, with storage granted and
     * camera denied once, the storage rationale is false, so the result is 2.
     */
    public int getHasCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isHasCameraPermission()) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.CAMERA)) {
                return 2;
            }
            return 3;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || (isHasWriteExternalStoragePermission() && isHasCameraPermission())) {
            return 1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.CAMERA) && ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return 3;
            }
            return 2;
        }
    }

    /**
     * The Handler binds to the calling thread's Looper, so this must be called on a thread that
     * has one; the request runs 500 ms later.
     */
    public void RequestCameraPermission() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TakePhotoController.this._RequestCameraPermission();
            }
        }, 500);
    }

    /**
     * Results arrive under PERMISSION_ONLY_REQUEST, which onRequestPermissionsResult only logs, so
     * no photo flow follows; below API 23 nothing is requested.
     */
    private void _RequestCameraPermission() {
        if (isGreaterOrEqualV7()) {
            try {
                Method method = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                method.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, PERMISSION_ONLY_REQUEST);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSION_ONLY_REQUEST);
        }
    }

    /**
     * Uses the same 1, 2 and 3 scheme as getHasCameraPermission, checking READ_MEDIA_IMAGES on API
     * 33+ and WRITE_EXTERNAL_STORAGE below.
     */
    public int getWriteExternalStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isHasWriteExternalStoragePermission()) {
            return 1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return tryToAskPermission(Manifest.permission.READ_MEDIA_IMAGES);
        }
        return tryToAskPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * shouldShowRequestPermissionRationale is false both before the first request and after a
     * denial the user asked not to be asked again about, so 2 covers both cases.
     */
    private int tryToAskPermission(String permission) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
            return 2;
        }
        return 3;
    }

    // 检测是否有相机权限
    private boolean isHasCameraPermission() {
        return hasPermission(Manifest.permission.CAMERA);
    }

    // 检测读取外部储存卡权限是否有了
    private boolean isHasWriteExternalStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return hasPermission(Manifest.permission.READ_MEDIA_IMAGES);
        }
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private boolean hasPermission(String permission) {
        return ActivityCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The result code ACC_SETTING_REQUEST_CODE is only logged in onActivityResult, so callers must
     * check the permission again afterwards.
     */
    public void GuideToSetPermission() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
        getCurActivity().startActivityForResult(intent, ACC_SETTING_REQUEST_CODE);
    }

    /**
     * 裁剪图片方法实现
     * @param uri 返回的地址
     */
    public void cropPhoto(Uri uri,int requestCode) {
        // Any exception, including one from a missing crop activity, is reported to the game as a
        // failure.
        try {
            // On API 24+ a gallery Uri is turned into a file path with CommonUtil.getPath and
            // wrapped again as a FileProvider Uri; when that path is empty the original Uri is
            // kept.
            if(requestCode == CLIP_CHOOSED_PICTURE && isGreaterOrEqualV7()){
                Log.d(TAG, uri.toString());
                String imagePath = CommonUtil.getPath(mActivity, uri);
                if(!CommonUtil.isEmpty(imagePath)) {
                    File file = new File(imagePath);
                    uri = FileProvider.getUriForFile(mActivity, GetProviderAuthority(), file);
                }
            }
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
            // This also replaces tempUriFile with the crop output and may pin the intent to one
            // component, so it must run before the intent is started.
            setCropIntentParams(intent);
            mActivity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            UnityUploadImageFailded();
            e.printStackTrace();
        }
    }

    private boolean isHuawei(){
        return Build.MANUFACTURER.equals("HUAWEI") || Build.MODEL.contains("HUAWEI");
    }

    /**
     * Asks the crop activity for a 360 by 360 JPEG written to a new file, with return-data false
     * so the bitmap is not sent back in the result.
     */
    private void setCropIntentParams(Intent intent){
        int sizeX = 360;
        int sizeY = 360;
        intent.putExtra("crop", "true");
        if(isHuawei()){
            intent.putExtra("aspectX", 9998);
            intent.putExtra("aspectY", 9999);
        }else {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        }
        intent.putExtra("outputX", sizeX);
        intent.putExtra("outputY", sizeY);
        // May be null when the temp file cannot be created.
        Uri clipUri = GetClipOutPutUri();
        tempUriFile = clipUri;
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, clipUri);
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        grantPermission(intent, clipUri);
    }

    /**
     * 兼容android 7.0
     *
     * @param intent
     * @param uri
     */
    private void grantPermission(Intent intent, Uri uri) {
        //给所有符合该Intent的ResolveInfo授权
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Grants read and write on the Uri to the first package that accepts the grant, then pins
        // the intent to that activity so the one holding the grant is the one launched; if nothing
        // matches, the intent stays implicit.
        List<ResolveInfo> resInfoList = mActivity.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            try {
                mActivity.grantUriPermission(packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }catch(Exception ex){
                // A package whose grant throws is skipped, and the next match is tried.
                continue;
            }
            intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            break;
        }
    }

    /**
     * 保存裁剪好的图片
     */
    public void saveImg(Intent picdata) {
        // Reads the cropped image back from tempUriFile and saves it again as gameUid plus
        // "_UploadIcon.jpg" in the external cache; for gameUid "u42" that is u42_UploadIcon.jpg.
        // When tempUriFile is null nothing is reported.
        try {
            if (tempUriFile != null) {
                Log.d(TAG, "saveImg uri = " + tempUriFile.toString());
                InputStream in = getCurActivity().getContentResolver().openInputStream(
                        tempUriFile);
                // decodeStream returns null for data that is not an image, and the next compress
                // call then throws, which the catch reports as a failure.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                ByteArrayOutputStream used_os = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, used_os);
                String absolutePath = savePhotoToSDCard(
                        bitmap,
                        getCurActivity().getExternalCacheDir()
                                .getAbsolutePath(),
                        gameUid + "_UploadIcon");
                Log.d(TAG, "saveImg absolutePath: " + absolutePath);
                // Success is decided by whether the file exists, since savePhotoToSDCard returns a
                // path only when its storage check passes.
                if (new File(absolutePath).exists()) {
                    UnityUploadImage(absolutePath);
                } else {
                    UnityUploadImageFailded();
                }
            }
        } catch (Exception e) {
            UnityUploadImageFailded();
            e.printStackTrace();
        }
    }

    /**
     * Creates the directory if needed and writes a quality 100 JPEG. On an IO error the partial
     * file is deleted but its path is still returned. When AppUtilManager's storage check fails,
     * nothing is written and the empty string is returned.
     */
    public String savePhotoToSDCard(Bitmap photoBitmap, String path,
                                    String photoName) {
        String absolutePath = "";
        if (AppUtilManager.getInstance().checkSDCardAvailable()) {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File photoFile = new File(path, photoName + ".jpg");
            absolutePath = photoFile.getAbsolutePath();
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(photoFile);
                if (photoBitmap != null) {
                    if (photoBitmap.compress(
                            Bitmap.CompressFormat.JPEG, 100,
                            fileOutputStream)) {
                        fileOutputStream.flush();
                    }
                }
            } catch (FileNotFoundException e) {
                photoFile.delete();
                e.printStackTrace();
            } catch (IOException e) {
                photoFile.delete();
                e.printStackTrace();
            } finally {
                try {
                    fileOutputStream.close();
                } catch (Throwable throwable) {
                }
            }
        }
        return absolutePath;
    }

    // unity收图
    protected void UnityUploadImage(String absolutePath) {
        // Sends the JSON to the game as "UploadImageCallBack"; for example, path a.jpg with
        // funType 3 gives {"1":"a.jpg","2":"3"}.
        try {
            JSONObject jb = new JSONObject();
            jb.put("1", absolutePath);
            jb.put("2", String.valueOf(m_funType));
            String params = jb.toString();
            SdkManager.getInstance().SendDataToGame("UploadImageCallBack",params);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    // 开始调用相机或相册
    public void OnUploadPhoto(String uid, int idx, int funType) {
        // idx 0 opens the camera and 1 the gallery; any other value does nothing. Both paths pass
        // 0 as the index.
        Log.d(TAG, "call TakePhotoController.OnUploadPhoto uid =" + uid + "  code =" + idx + "   funType =" + funType);
        m_funType = funType;
        if (idx == 0) {// 拍摄照片开始上传
            openCamera(uid, 0);
        } else if (idx == 1) {// 从相册开始选择
            openAlbum(uid, 0);
        }
    }

    // 相册、相机唤起回调
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancel, end here without any report to the game.
        Log.d(TAG, "call TakePhotoController.onActivityResult  requestCode =" + requestCode);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The camera has written into tempUriFile, which is now cropped under
                // CLIP_TAKEN_PICTURE.
                case TAKE_PICTURE:
                    if(tempUriFile != null) {
                        cropPhoto(tempUriFile,CLIP_TAKEN_PICTURE);
                    }else{
                        Log.d(TAG, "TAKE_PICTURE uri is null");
                        UnityUploadImageFailded();
                    }
                    break;
                case CHOOSE_PICTURE:
                    if(data != null) {
                        Uri uri = data.getData();
                        if(uri != null) {
                            cropPhoto(uri,CLIP_CHOOSED_PICTURE);
                        }else{
                            Log.d(TAG, "CHOOSE_PICTURE uri is null");
                            UnityUploadImageFailded();
                        }
                    }else{
                        UnityUploadImageFailded();
                    }
                    break;
                // Both crop codes end in saveImg, which reads the crop output from tempUriFile
                // rather than from data.
                case CLIP_TAKEN_PICTURE:
                case CLIP_CHOOSED_PICTURE:
                    saveImg(data);
                    break;
                case ACC_SETTING_REQUEST_CODE:
                    Log.d(TAG, "ACC_SETTING_REQUEST_CODE ");
                    break;
                // Any other request code that arrives here with RESULT_OK is reported as a
                // failure.
                default:
                    UnityUploadImageFailded();
                    break;
            }
        }
    }

    /**
     * Resumes the flow that was waiting on a permission dialog, using the pending temp_uid and
     * temp_idx.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            // Only the first entry is checked here: WRITE_EXTERNAL_STORAGE for the camera flow on
            // API 23 to 28, and the storage or media permission for the album flow.
            if (grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                UnityUploadImageFailded();
                return;
            }
            switch (whichButtonRequestPermission) {
                case showPicturePicker1Button:
                    // The camera flow continues only when the second entry, CAMERA, is also
                    // granted; otherwise the game hears of the failure.
                    if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        openCamera(temp_uid, temp_idx);
                        return;
                    }
                    UnityUploadImageFailded();
                    return;
                case showPicturePicker2Button:
                    // openAlbum checks the permission again, so it either launches the picker or
                    // asks again.
                    openAlbum(temp_uid, temp_idx);
                    return;
                default:
                    return;
            }
        } else if (requestCode == PERMISSION_CAMERA) {
            if (grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                UnityUploadImageFailded();
            } else {
                // openCamera checks CAMERA again before launching.
                openCamera(temp_uid, temp_idx);
            }
        } else if (requestCode == PERMISSION_ONLY_REQUEST) {
            Log.d(TAG, "PERMISSION_ONLY_REQUEST");
        }
    }

    // 照片获取失败
    private void UnityUploadImageFailded() {
        // An empty path is how the game is told that no image was obtained.
        UnityUploadImage("");
    }

    // -----------消息开关文件权限设置-----------
    public boolean CanPushNotifications() {
        // areNotificationsEnabled reports whether the user has turned the app's notifications off
        // in settings.
        Log.e("--Method--", "CanPushNotifications   --- 判断逻辑");
        // NotificationManager.areNotificationsEnabled needs API 24, so API 26+ uses it directly
        // and earlier versions go through NotificationManagerCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) mActivity
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            return manager.areNotificationsEnabled();
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(mActivity);
        return manager.areNotificationsEnabled();
    }

    /**
     * Opens the app's notification settings, using the "app_package" and "app_uid" extras on API
     * 21 to 25 and the app details screen below that; no result comes back.
     */
    public void JumpPushPermission() {
        Log.e("--Method--", "JumpPushPermission   --- 跳转逻辑");
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, mActivity.getPackageName());
        }
        // 5.0-7.1
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", mActivity.getPackageName());
            intent.putExtra("app_uid", mActivity.getApplicationInfo().uid);
        }
        // 5.0以下
        else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
        }
        mActivity.startActivity(intent);
    }

    /**
     * Only API 33+ has a POST_NOTIFICATIONS runtime permission; the result comes under
     * PERMISSION_ONLY_REQUEST and is only logged.
     */
    public void RequestPushPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_ONLY_REQUEST);
        }
    }

    /**
     * One fixed name is shared by every capture, so GetTakePicOutPutUri replaces the file each
     * time.
     */
    public String GetCaptureImageName() {
        return "lf_photoimage.jpg";
    }
}
