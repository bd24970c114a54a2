/*
 * Bridges a native caller and Android by string command names: SendDataToNative runs actions such
 * as permission prompts, brightness changes and quitting, and GetDataFromNative returns every
 * answer as a String. It is one process-wide instance whose init(Activity) must run first, because
 * most methods read the stored activity for packages, resources, window and preferences. Launch
 * state lives in one private SharedPreferences group: progressIntentNotify records whether the app
 * was opened from a notification and IsOpenFromNotice reads it back, while IsFirstLaunch keeps a
 * first-open flag. AppsFlyer callback results are cached in memory for later queries, and static
 * helpers delete or copy file trees recursively.
 */
package com.evmerio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.evmerio.utils.Device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppUtilManager
{
    /**
     * Preference file name and keys used by IsFirstLaunch, setLaunchNotify and IsOpenFromNotice;
     * they are public, so other code can read the same values.
     */
    public static final String SDK_PREFS_GROUP = "SDK_PREFS_GROUP";
    public static final String SDK_PREFS_FIRST_OPEN = "SDK_PREFS_FIRST_OPEN";
    public static final String SDK_PREFS_LAUNCH_NOTIFY_TITLE = "SDK_PREFS_LAUNCH_NOTIFY_TITLE";
    public static final String SDK_PREFS_LAUNCH_NOTIFY_MSG = "SDK_PREFS_LAUNCH_NOTIFY_MSG";
    public static final String SDK_PREFS_LAUNCH_NOTIFY_STATE = "SDK_PREFS_LAUNCH_NOTIFY_STATE";
    public static final String SDK_PREFS_AF_START_REQUEST = "SDK_PREFS_AF_START_REQUEST";

    private static final String KEY_NOTIFICATION = "unityNotification";
    /**
     * progressIntentNotify treats an intent extra with this key as a launch from a local
     * notification.
     */
    private static final String KEY_NOTIFICATION_ID = "com.unity.NotificationID";
    private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";
    /**
     * progressIntentNotify treats the presence of any of these message-id extras as a launch from
     * a remote message.
     */
    private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";
    private static final String EXTRA_FROM = "google.message_id";



    ///////static
    private static volatile AppUtilManager Instance;
    private final static int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 10;
    private static int notifyCount;

    /**
     * Null until init runs; the methods that dereference it without a guard throw or fall into
     * their catch blocks before then.
     */
    private Activity mActivity;
    /**
     * Both stay null until their setters run, and GetDataFromNative returns them unchanged, so the
     * caller can receive null.
     */
    private String GIRUrl;
    private String GIRExtra;
    /**
     * Keyed by AppsFlyer callback name and filled by AppsFlyerHelper; a later result for the same
     * key replaces the earlier one.
     */
    private Map<String,String> AppsflyerInitInfo =  new HashMap<String,String>();

    public static AppUtilManager getInstance()
    {
        // Copies the volatile field into a local so the common already-created path does a single
        // volatile read; the second check inside the lock stops two threads that both saw null
        // from building two instances.
        AppUtilManager mInstance = Instance;
        if (mInstance == null) {
            synchronized (AppUtilManager.class) {
                mInstance = Instance;
                if (mInstance == null) {
                    Instance = mInstance = new AppUtilManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Must be the first call on the instance, since it supplies the activity that later calls rely
     * on and also initialises Device with it.
     */
    public void init(Activity aActivity)
    {
        mActivity = aActivity;
        Device.init(aActivity);
    }

    public Activity getCurActivity()
    {
        return  mActivity;
    }

    public void setGIRUrl(String url)
    {
        GIRUrl = url;
    }

    public void setGIRExtra(Map<String,String> extra)
    {
        // Serialises the map to a JSON object string, e.g. {a=1} becomes {"a":"1"}, which
        // PM_getGIRExtra later returns.
        GIRExtra = new JSONObject(extra).toString();
    }

    private String getVersionName()
    {
        String versionName = "";
        try
        {
            String packageName = mActivity.getPackageName();
            PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            if (packageInfo != null)
            {
                // The result is "" only when the lookup throws; a package without a versionName
                // yields null.
                versionName = packageInfo.versionName;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return versionName;
    }

    private String getVersionCode()
    {
        String versionCode = "";
        try
        {
            String packageName = mActivity.getPackageName();
            PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            if (packageInfo != null)
            {
                // Converts the integer code to text, e.g. 876 becomes "876", and logs it at error
                // level.
                int code = packageInfo.versionCode;
                Log.e("--VersionCode--",code+"");
                versionCode = String.valueOf(code);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return versionCode;
    }

    public String getAppName()
    {
        String appName = "";
        try
        {
            PackageInfo pi= mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            // labelRes is 0 when the manifest label is a literal string rather than a resource, so
            // getString throws, the catch swallows it, and "" is returned.
            appName = mActivity.getResources().getString(pi.applicationInfo.labelRes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return appName;
    }

    private String getAvailableMemory() {
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);

        // Each stat comes back as a String; org.json drops a key whose put value is null, so a
        // missing stat is left out of the JSON rather than written as null.
        String javaHeap = memoryInfo.getMemoryStat("summary.java-heap");
        String nativeHeap = memoryInfo.getMemoryStat("summary.native-heap");
        String code = memoryInfo.getMemoryStat("summary.code");
        String stack = memoryInfo.getMemoryStat("summary.stack");
        String graphics = memoryInfo.getMemoryStat("summary.graphics");
        String private_other = memoryInfo.getMemoryStat("summary.private-other");
        String summary_system = memoryInfo.getMemoryStat("summary.system");

        String result = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("JavaHeap",javaHeap);
            jsonObject.put("NativeHeap",nativeHeap);
            jsonObject.put("Code",code);
            jsonObject.put("Stack",stack);
            jsonObject.put("Graphics",graphics);
            jsonObject.put("PrivateOther",private_other);
            jsonObject.put("System",summary_system);
            result = jsonObject.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }



    /// SendToNative
    public void SendDataToNative(String aNativeName, String aData)
    {
        // A null or empty command name is ignored, and any name not listed in the switch also does
        // nothing.
        if (aNativeName == null || aNativeName.equals("")) {
            return;
        }

        // One try surrounds every command, so malformed aData (bad JSON, a missing key, an
        // unparsable float) is printed and that command is skipped without reaching the caller.
        try {
            switch (aNativeName) {
                case "PM_OnUploadPhoto":
                    // aData must be a JSON object holding a string "uid" and integer "code" and
                    // "funType", e.g. {"uid":"u1","code":0,"funType":1}.
                    JSONObject jsonData = new JSONObject(aData);
                    TakePhotoController.getInstance().OnUploadPhoto(jsonData.getString("uid"), jsonData.getInt("code"), jsonData.getInt("funType"));
                    break;
                case "PM_GuideToSetPermission":
                    TakePhotoController.getInstance().GuideToSetPermission();
                    break;
                case "PM_RequestCameraPermission":
                    TakePhotoController.getInstance().RequestCameraPermission();
                    break;
                case "PM_JumpPushPermission":
                    Log.e("--Method--","PM_JumpPushPermission");
                    TakePhotoController.getInstance().JumpPushPermission();
                    break;
                case "PM_RequestPushPermission":
                    Log.e("--Method--","PM_RequestPushPermission");
                    TakePhotoController.getInstance().RequestPushPermission();
                    break;
                case "PM_SetScreenBrightness":
                    Log.e("--Method--","PM_SetScreenBrightness");
                    // aData is a decimal such as "0.5"; out-of-range values are clamped inside
                    // SetScreenBrightness.
                    SetScreenBrightness(Float.parseFloat(aData));
                    break;
                case "PM_QuitGame":
                    quitGame();
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // GetDataFromNative
    public String GetDataFromNative(String aNativeName,String aData)
    {
        // Names not in the switch return ""; aNativeName must be non-null, because a switch on a
        // null String throws NullPointerException here, with no catch.
        String result = "";
        switch (aNativeName)
        {
            case "PM_getProxy":
                result = String.valueOf(Device.getProxy());
                break;
            case "PM_getVPN":
                result = String.valueOf(Device.getVPN());
                break;
            case "PM_getSystemVersion":
                result = getSystemVersion();
                break;
            case "PM_getMemoryStatus":
                result = getAvailableMemory();
                break;
            case "PM_getVersionName":
                result = getVersionName();
                break;
            case "PM_getVersionCode":
                result = getVersionCode();
                break;
            case "PM_getGIRUrl":
                result = GIRUrl;
                break;
            case "PM_getGIRExtra":
                result = GIRExtra;
                break;
            case "PM_getIsFirstOpen":
                // Passing true clears the flag on the first query, so only that first query per
                // install returns "true"; AppsFlyerHelper peeks with false to leave it set.
                result = String.valueOf(getInstance().IsFirstLaunch(true));
                break;
            case "PM_getAFInitInfo":
                // aData is an AppsFlyer callback name such as "onConversionDataSuccess"; "" comes
                // back if that callback has not fired yet.
                result = getInstance().GetAppsflyerInitInfo(aData);
                break;
            case "PM_getIsInChina":
                result = String.valueOf(IsInChina());
                break;
            case "PM_GetHasCameraPermission":
                result = String.valueOf(TakePhotoController.getInstance().getHasCameraPermission());
                break;
            case "PM_CanPushNotifications":
                result = String.valueOf(TakePhotoController.getInstance().CanPushNotifications());
                break;
            case "PM_GetWriteExternalStoragePermission":
                result = String.valueOf(TakePhotoController.getInstance().getWriteExternalStoragePermission());
                break;
            case "PM_IsOpenFromNotice":
                // Returns title and message joined by "_@___@_", or "" when the app was not opened
                // from a notification.
                result = getInstance().IsOpenFromNotice();
                break;
            case "PM_GetChannel":
                result = getPublishChannel();
                break;
        }
        return result;
    }


    public String getPublishChannel(){
        String channel = "market_global";
        try {
            // Reads the DD_CHANNEL meta-data from the manifest; if the app has no meta-data bundle
            // the call throws NullPointerException, which is caught, and "market_global" is kept.
            ApplicationInfo appInfo = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            channel = appInfo.metaData.getString("DD_CHANNEL","market_global");
        }catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

    public void quitGame()
    {
        // Ends the whole process at once with status 0, without finishing activities or running
        // their lifecycle callbacks.
        System.exit(0);
    }

    /**
     * Returns false for a directory or a missing path; only regular files are removed.
     */
    public static boolean deleteFile(String fileName)
    {
        File file = new File(fileName);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Depth-first: files and subdirectories go before the directory itself, and the first failure
     * stops the walk, leaving whatever was already deleted gone.
     */
    public static boolean deleteDirectory(String dir)
    {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!dir.endsWith(File.separator))
            dir = dir + File.separator;
        File dirFile = new File(dir);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if ((!dirFile.exists()) || (!dirFile.isDirectory())) {
            return false;
        }
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // listFiles returns null if the directory cannot be read, which makes this loop throw.
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag)
                    break;
            } // 删除子目录
            else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag)
                    break;
            }
        }
        if (!flag)
            return false;
        // 删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false when the path does not exist; otherwise it dispatches to the file or directory
     * deleter.
     */
    public static boolean DeleteFolder(String sPath)
    {
        boolean flag = false;
        File file = new File(sPath);
        // 判断文件是否存在
        if (!file.exists()) {
            return flag;
        } else {
            // 判断是否为文件
            if (file.isFile()) {
                // 为文件时调用删除文件方法
                return deleteFile(sPath);
            } else {
                // 为目录时调用删除目录方法
                return deleteDirectory(sPath);
            }
        }
    }

    /**
     * Clears the destination before copying, so old content at newPath is lost even if the copy
     * then fails; subfolders are copied by recursion, and any exception makes the result false.
     */
    public static boolean copyFolder(String oldPath, String newPath) {
        try {
            DeleteFolder(newPath);
            File newDir = new File(newPath);
            if (!newDir.exists() && !newDir.mkdirs()) {
                Log.e("--Method--", "copyFolder: cannot create directory.");
                return false;
            }
            File oldDir=new File(oldPath);
            // File.list returns null when oldPath is not a readable directory; the resulting
            // NullPointerException is caught below and the method returns false.
            String[] file=oldDir.list();
            File temp=null;
            for (int i = 0; i < file.length; i++) {
                // Adds a separator only when oldPath lacks one, e.g. "a/" + "x" and "a" + "/" +
                // "x" both give "a/x".
                if(oldPath.endsWith(File.separator)){
                    temp=new File(oldPath+file[i]);
                }else{
                    temp=new File(oldPath+File.separator+file[i]);
                }

                if (temp.isDirectory()){
                    if (!copyFolder(oldPath + "/" + file[i], newPath + "/" + file[i])) {
                        return false;
                    }
                }else {
                    if (!temp.exists()) {
                        Log.e("--Method--", "copyFolder:  oldFile not exist.");
                        return false;
                    }
                    if (!temp.isFile()) {
                        Log.e("--Method--", "copyFolder:  oldFile not file.");
                        return false;
                    }
                    if (!temp.canRead()) {
                        Log.e("--Method--", "copyFolder:  oldFile cannot read.");
                        return false;
                    }

                    // try-with-resources closes both streams even when a read or write throws;
                    // data moves in 1 KB chunks until read returns -1.
                    try (FileInputStream fileInputStream = new FileInputStream(temp);
                         FileOutputStream fileOutputStream = new FileOutputStream(newPath + "/" +(temp.getName()))) {
                        byte[] buffer = new byte[1024];
                        int byteRead = 0;
                        while ((byteRead = fileInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, byteRead);
                        }
                        fileOutputStream.flush();
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount (MEDIA_MOUNTED_READ_ONLY) and any thrown
     * error give false.
     */
    public boolean checkSDCardAvailable(){
        boolean available = false;
        try {
            if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                available = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return available;
    }

    public String getInternalDir()
    {
        // Returns the literal "not found" instead of a path before init.
        if(mActivity == null){
            return  "not found";
        }
        return mActivity.getFilesDir().getAbsolutePath();
    }

    private String getSystemVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    private String getDeviceBrand()
    {
        return android.os.Build.BRAND;
    }

    public boolean IsInChina()
    {
        // Uses the first entry of the locale list on API 24 and later and the older single-locale
        // field before that, and compares only the region code, so zh_CN gives true and zh_TW
        // gives false.
        return "CN".equals(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getCurActivity().getResources().getConfiguration().getLocales().get(0).getCountry() : getCurActivity().getResources().getConfiguration().locale.getCountry());
    }

    // 亮度范围(0.00 - 1.00)
    private void SetScreenBrightness(float light)
    {
        if(mActivity == null)
        {
            return;
        }

        Window window = mActivity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // A negative value sets -1, which hands brightness back to the system setting; this
        // affects only this activity's window.
        if (light < 0)
        {
            // 自动模式
            lp.screenBrightness = -1;
        }
        else
        {
            // 范围在(0.01 - 1.00)
            if (light > 1)
            {
                light = 1.0f;
            }
            else if (light < 0.01f)
            {
                light = 0.01f;
            }
            lp.screenBrightness = light;
        }
        window.setAttributes(lp);
    }

    public boolean IsFirstLaunch(boolean aSetLaunch)
    {
        SharedPreferences prefs = mActivity.getSharedPreferences(SDK_PREFS_GROUP, Context.MODE_PRIVATE);
        // A missing key counts as a first launch, and only a call with aSetLaunch true writes
        // false; apply writes to disk asynchronously, but later reads in this process see the new
        // value at once.
        boolean isFirst = prefs.getBoolean(SDK_PREFS_FIRST_OPEN, true);
        if (isFirst && aSetLaunch)
        {
            prefs.edit().putBoolean(SDK_PREFS_FIRST_OPEN, false).apply();
        }
        return isFirst;
    }

    public void SetAppsflyerInitInfo(String key,String value)
    {
        AppsflyerInitInfo.put(key,value);
    }

    public String GetAppsflyerInitInfo(String key)
    {
        if(AppsflyerInitInfo.containsKey(key))
        {
            return AppsflyerInitInfo.get(key);
        }
        return "";
    }

    /**
     * Returns 0 when there is no intent or no extras, 1 for a launch from a local or remote
     * notification, and -1 when extras exist but hold none of the notification keys. It calls
     * setLaunchNotify, which reads the stored activity, so init must already have run.
     */
    public static int progressIntentNotify(Intent intent)
    {
        if(null == intent)
        {
            return 0;
        }

        Bundle bundle = intent.getExtras();
        if(null == bundle)
        {
            return 0;
        }

        if(bundle.containsKey(KEY_NOTIFICATION_ID))
        {
            // A local notification is recorded with the title "Local" and an empty message.
            getInstance().setLaunchNotify(true, "Local", "");
            return 1;
        }
        else
        {
            boolean containKey = bundle.containsKey(EXTRA_MESSAGE_ID_KEY_SERVER);
            boolean containMessageId = bundle.containsKey(EXTRA_MESSAGE_ID_KEY);
            boolean containFrom = bundle.containsKey(EXTRA_FROM);
            if (containKey || containMessageId || containFrom)
            {
                String title = bundle.getString("title");
                String msg = bundle.getString("msg");
                // A remote message without these extras is stored as "firebase" and "unknown", so
                // the joined string returned later is never built from null parts.
                if (title == null)
                {
                    title = "firebase";
                }

                if (msg == null)
                {
                    msg = "unknown";
                }

                getInstance().setLaunchNotify(true, title, msg);
                return 1;
            }
        }
        return -1;
    }

    /**
     * Three separate edits are applied one after another; the state stays in preferences across
     * launches until a later call writes it again.
     */
    public void setLaunchNotify(boolean aState,String aTitle,String aMsg)
    {
        SharedPreferences prefs = mActivity.getSharedPreferences(SDK_PREFS_GROUP, Context.MODE_PRIVATE);
        prefs.edit().putString(SDK_PREFS_LAUNCH_NOTIFY_TITLE, aTitle).apply();
        prefs.edit().putString(SDK_PREFS_LAUNCH_NOTIFY_MSG, aMsg).apply();
        prefs.edit().putBoolean(SDK_PREFS_LAUNCH_NOTIFY_STATE, aState).apply();
    }

    /**
     * Records only whether this launch came from a notification ("true"); progressIntentNotify has
     * already stored its title and message.
     */
    public void setLaunchNotify(String aState)
    {
        SharedPreferences prefs = mActivity.getSharedPreferences(SDK_PREFS_GROUP, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(SDK_PREFS_LAUNCH_NOTIFY_STATE, "true".equals(aState)).apply();
    }

    /**
     * E.g. title "Hi" and message "Go" give "Hi_@___@_Go"; if the title or message was never
     * written, each missing part reads as "".
     */
    public String IsOpenFromNotice()
    {
        SharedPreferences prefs = mActivity.getSharedPreferences(SDK_PREFS_GROUP, Context.MODE_PRIVATE);
        boolean aState = prefs.getBoolean(SDK_PREFS_LAUNCH_NOTIFY_STATE, false);
        if(aState)
        {
            String aTitle = prefs.getString(SDK_PREFS_LAUNCH_NOTIFY_TITLE, "");
            String aMsg = prefs.getString(SDK_PREFS_LAUNCH_NOTIFY_MSG, "");
            String result = aTitle + "_@___@_" + aMsg;
            return result;
        }
        return "";
    }

}
