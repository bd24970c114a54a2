/*
 * Produces stable identifiers: a device UUID returned as a string, and an app UUID copied as ASCII
 * text into a caller's byte buffer. Both are read back from a private SharedPreferences group when
 * already stored. Otherwise they are derived as a name-based UUID from the Android ID, telephony
 * device ID, hashed build fingerprint and serial, or made random when the first three are all
 * empty, and then committed to that group. The instance members only hold a context and a pointer
 * field and log on Init and Destroy; the identifier work is static.
 */
package com.evmerio.AppIdentifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class AppIdentifier {
    private static final String TAG = "Unity";

    public long hNativePtr = 0;
    public static final String MM_APP_IDENTIFIER_PREFS_FIELD_UUID_DEVICE = "UUIDDevice";
    public static final String MM_APP_IDENTIFIER_PREFS_FIELD_UUID_APP = "UUIDApp";
    public static final String MM_APP_IDENTIFIER_PREFS_GROUP = "AppIdentifier";
    public static final String MM_APP_IDENTIFIER_INVALID_ANDROID_ID = "9774d56d682e549c";
    public Context pContext = null;

    public AppIdentifier(){
    }

    public void Init(){
        Log.i(TAG, "Unity Init succeed.");
    }

    public void Destroy(){
        Log.i(TAG, "Unity Destroy succeed.");
    }

    public void SetContext(Context context){
        pContext = context;
    }

    public void OnFinishLaunching(){

    }
    public void OnBeforeTerminate(){

    }

    /**
     * Hashes the string's bytes in the platform default charset with SHA-1 and returns 40
     * lowercase hex characters via Hex.EncodeHexString; null input or a missing SHA-1 provider
     * gives null.
     */
    public static String GetSHA1(String data){
        if (data == null)
            return null;
        byte[] buffer = data.getBytes();
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
            md.update(buffer);
            byte[] arrayOfDigest = md.digest();
            return Hex.EncodeHexString(arrayOfDigest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String GetAndroidId(Context context) {
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if ( MM_APP_IDENTIFIER_INVALID_ANDROID_ID.equals(androidID) ) {
            return "";
        }
        return androidID;
    }

    public static String GetDeviceId(Context context) {
        String deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any failure, such as a missing permission or no telephony service, is swallowed, so
            // callers get an empty string rather than an exception.
            deviceId = tm.getDeviceId();
        } catch (Exception e){
        }
        if ( null == deviceId ) {
            return "";
        }
        return deviceId;
    }

    public static String GetSerial() {
        String serial = null;
        // From API 26 the serial comes from Build.getSerial(), which can throw without the needed
        // permission; the exception leaves serial null, so the method returns empty.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            try {
                serial = Build.getSerial();
            } catch (Exception ex) {}
        } else {
            serial = Build.SERIAL;
        }
        // Build.UNKNOWN is mapped to empty so the callers' all-empty test treats it as no serial.
        if ( null == serial || serial.equals(Build.UNKNOWN) ) {
            return "";
        }
        return serial;
    }

    public static String GetBuildFingerprint() {
        String buildFingerPrint = AppIdentifier.GetSHA1(Build.FINGERPRINT);
        if ( null == buildFingerPrint ) {
            return "";
        }
        return buildFingerPrint;
    }

    public static void SaveCurrentUUID(SharedPreferences prefs, String field, UUID uuid){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(field, uuid.toString());
        // commit() writes synchronously before returning; its success flag is ignored.
        editor.commit();
    }

    public static UUID GenerateUUIDByUniqueString(SharedPreferences prefs, String uniqueString) {
        UUID uuid;
        try{
            byte[] bytesArray = uniqueString.getBytes("UTF-8");
            // nameUUIDFromBytes is deterministic, so the same key string always yields the same
            // UUID and a cleared preference is rebuilt identically while the inputs are unchanged.
            uuid = UUID.nameUUIDFromBytes(bytesArray);
        } catch (Exception e){
            uuid = UUID.randomUUID();
        }
        return uuid;
    }

    /**
     * Copies the 36 ASCII characters of the UUID's canonical text into the start of bytesArray,
     * which must hold at least 36 bytes or arraycopy throws; no terminator is written, and a null
     * uuid leaves the array untouched.
     */
    public static void UUIDToBytes(UUID uuid, byte[] bytesArray){
        if ( null != uuid ){
            String uuidStr = uuid.toString();
            byte[] uuidBytes = uuidStr.getBytes();
            System.arraycopy(uuidBytes, 0, bytesArray, 0, uuidBytes.length);
        }
    }

    /**
     * Returns the stored device UUID, or derives and stores one on the first call. With a null
     * context it returns null.
     */
    public static String GenerateUUIDDevice(Context context){
        UUID uuid = null;
        if ( null != context ) {
            SharedPreferences prefs = context.getSharedPreferences(AppIdentifier.MM_APP_IDENTIFIER_PREFS_GROUP, Context.MODE_PRIVATE);
            String uuidStr = prefs.getString(MM_APP_IDENTIFIER_PREFS_FIELD_UUID_DEVICE, null);
            if (null != uuidStr) {
                // A stored value wins, so the derivation below runs only until a value has been
                // saved.
                uuid = UUID.fromString(uuidStr);
            } else {
                String androidId = AppIdentifier.GetAndroidId(context);
                String deviceId = AppIdentifier.GetDeviceId(context);
                String serial = AppIdentifier.GetSerial();
                String buildFinger = AppIdentifier.GetBuildFingerprint();

                // no hardware identifier available, fall back to a random one
                if (androidId.isEmpty() && deviceId.isEmpty() && serial.isEmpty()) {
                    // The build fingerprint is left out of the test because it identifies a build
                    // rather than a unit.
                    uuid = UUID.randomUUID();
                    AppIdentifier.SaveCurrentUUID(prefs, MM_APP_IDENTIFIER_PREFS_FIELD_UUID_DEVICE, uuid);
                } else {
                    // Example: Android ID "abc", no device ID, fingerprint hash H and no serial
                    // give "abc--H-"; empty parts keep their hyphens, so field positions stay
                    // fixed.
                    String uniqueString = androidId + "-" + deviceId + "-" + buildFinger + "-" + serial;
                    uuid = AppIdentifier.GenerateUUIDByUniqueString(prefs, uniqueString);
                    AppIdentifier.SaveCurrentUUID(prefs, MM_APP_IDENTIFIER_PREFS_FIELD_UUID_DEVICE, uuid);
                }
            }
        }

        return null == uuid ? null : uuid.toString();
    }

    /**
     * Same scheme as GenerateUUIDDevice, but stored under the UUIDApp field with the caller's uuid
     * appended to the key; once a value is stored, later calls ignore uuid. The result goes into
     * the UUIDDevice buffer rather than being returned.
     */
    public static void GenerateUUIDApp(Context context, String uuid, byte[] UUIDDevice){
        UUID uuidInfo = null;
        if ( null != context ) {
            SharedPreferences prefs = context.getSharedPreferences(AppIdentifier.MM_APP_IDENTIFIER_PREFS_GROUP, Context.MODE_PRIVATE);
            String uuidStr = prefs.getString(MM_APP_IDENTIFIER_PREFS_FIELD_UUID_APP, null);
            if (null != uuidStr) {
                uuidInfo = UUID.fromString(uuidStr);
            } else {
                String androidId = AppIdentifier.GetAndroidId(context);
                String deviceId = AppIdentifier.GetDeviceId(context);
                String serial = AppIdentifier.GetSerial();
                String buildFinger = AppIdentifier.GetBuildFingerprint();

                // no hardware identifier available, fall back to a random one
                if (androidId.isEmpty() && deviceId.isEmpty() && serial.isEmpty()) {
                    uuidInfo = UUID.randomUUID();
                    AppIdentifier.SaveCurrentUUID(prefs, MM_APP_IDENTIFIER_PREFS_FIELD_UUID_APP, uuidInfo);
                } else {
                    String uniqueString = androidId + "-" + deviceId + "-" + buildFinger + "-" + serial + "-" + uuid;
                    uuidInfo = AppIdentifier.GenerateUUIDByUniqueString(prefs, uniqueString);
                    AppIdentifier.SaveCurrentUUID(prefs, MM_APP_IDENTIFIER_PREFS_FIELD_UUID_APP, uuidInfo);
                }
            }
        }
        // With a null context uuidInfo stays null and the buffer is left as passed in.
        AppIdentifier.UUIDToBytes(uuidInfo, UUIDDevice);
    }
    /**
     * Writes a fresh random UUID's 36-character text on each call; nothing is stored.
     */
    public static void GenerateRandomUUID(byte[] UUIDRandom){
        UUID uuidRandom = UUID.randomUUID();
        UUIDToBytes(uuidRandom, UUIDRandom);
    }
}
