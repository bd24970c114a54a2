/*
 * Static helpers that report device and network facts using a context held in a shared static
 * field, so init must run before the methods that use it. Most methods catch failures and return
 * an empty string, zero or false; hasEnoughSpace and getProxy have no catch. Identifier lookups
 * delegate to AppIdentifier.
 */
package com.evmerio.utils;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evmerio.AppIdentifier.AppIdentifier;
import com.evmerio.AppUtilManager;

public class Device {
    /**
     * Set by init and read by every context-based method; null until init runs.
     */
    private static Context _context;

    public static void init(Context context){
        _context = context;
    }

    public static boolean hasEnoughSpace(int appSize) {

        StatFs sf = new StatFs(AppUtilManager.getInstance().getInternalDir());
        // Dividing available blocks by 1024 before multiplying by block size yields free space in
        // KiB; the division truncates. Example: 2,000,000 blocks of 4096 bytes give 1953 * 4096 =
        // 7,999,488, so appSize is compared as KiB.
        long freeSize = sf.getAvailableBlocks() / 1024;
        freeSize *= sf.getBlockSize();

        if(appSize > freeSize) {
            Log.i("hasEnoughSpace","-------need size:" + appSize);
            Log.i("hasEnoughSpace","-------free size:" + freeSize);
            return false;
        }

        return true;
    }

    public static String getHandSetInfo(){
        try {
            String brand = Build.BRAND;
            String model = Build.MODEL;
            // Result shape: "Model:…,SDKVersion:…,SYSVersion:…,Brand:…,SimProvider:…,NetWork:…";
            // any exception, such as init not having run, makes the whole result empty.
            String deviceInfo = "Model:" + model + ",SDKVersion:" + Build.VERSION.SDK + ",SYSVersion:" + Build.VERSION.RELEASE + ",Brand:" + brand;

            TelephonyManager telephonyManager = (TelephonyManager) _context.getSystemService( Context.TELEPHONY_SERVICE );
            String SimProvider = telephonyManager.getSimOperator();
            deviceInfo += ",SimProvider:" + SimProvider;

            // get network info
            ConnectivityManager connectManager = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();

            // Stays "unknown" with no active network, a type other than Wi-Fi or mobile, or a
            // mobile subtype missing from the lists below, such as 5G NR.
            String NetWork = "unknown";
            if(networkInfo != null){
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    NetWork = "Wifi";
                } else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                    int nSubType = telephonyManager.getNetworkType();
                    switch (nSubType) {
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            NetWork = "3G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            NetWork = "2G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                            NetWork = "4G";
                            break;
                    }
                }
            }

            deviceInfo += ",NetWork:" + NetWork;

            return deviceInfo;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getIMSI() {
        String result = "";

        try {
            TelephonyManager telephonyManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
            // Uses the SIM operator code and falls back to the network operator when the SIM gives
            // an empty string; an exception leaves the last assigned value.
            result = telephonyManager.getSimOperator();
            if(result.isEmpty()){
                result = telephonyManager.getNetworkOperator();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getDeviceUuid() {
        // Stores a device UUID on the first call; returns null when init has not run.
        return AppIdentifier.GenerateUUIDDevice(_context);
    }

    public static String getAndroidId() {
        return AppIdentifier.GetAndroidId(_context);
    }

    public static int getNavigationBarHeight(){
        int result = 0;

        try {
            Resources resources = _context.getResources();
            // getIdentifier returns 0 when there is no such dimen; getDimensionPixelSize then
            // throws NotFoundException, leaving the result at 0.
            int resourceId = resources.getIdentifier("navigation_bar_height",
                    "dimen", "android");
            result = resources.getDimensionPixelSize(resourceId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean getVPN() {
        boolean result = false;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // True only when a VPN network exists and is connected. Any exception gives false.
            NetworkInfo activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            if (activeNetworkInfo != null) {
                result = activeNetworkInfo.isConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean getProxy() {
        boolean result = false;

        ConnectivityManager connectivityManager = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 21 any default proxy counts; earlier releases need both the proxyHost and
        // proxyPort system properties to be non-empty.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) { //>=21
            ProxyInfo proxyInfo = connectivityManager.getDefaultProxy();
            if(proxyInfo != null){
                result = true;
            }
        } else { //<21
            String host = System.getProperty("http.proxyHost");
            String port = System.getProperty("http.proxyPort");

            if(host != null && !host.isEmpty()){
                if(port != null && !port.isEmpty()){
                    result = true;
                }
            }
        }

        return result;
    }
}
