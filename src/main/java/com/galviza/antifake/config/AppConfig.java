/*
 * Holds server URLs and device and app details in static fields. The URLs are built once at class
 * load from baseUrl, which the antifake.baseUrl system property can override, with ipBaseUrl as
 * the fallback. The device and version fields stay empty or 0 until SensorActivity calls
 * initConfigValue; ProductQueryTask sends them as query parameters.
 */
package com.galviza.antifake.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

public class AppConfig {
    //class variable
    private static final String LOG_TAG = AppConfig.class.getSimpleName();

    //base url for server
    public static String ipBaseUrl ="http://203.0.113.10:8080/";
    public static String baseUrl = System.getProperty("antifake.baseUrl", ipBaseUrl);

    public static String uploadsUrl="http://api.example/uploads/";

    /**
     * Fixed at class load: changing baseUrl later does not update these three URLs.
     */
    public static String certProductUrl=baseUrl+"jxaf_certProduct";
    public static String latestVersionUrl=baseUrl+"jxaf_getLatestVersion";
    public static String downloadUrl=baseUrl+"appdownload.jsp";


    public static String phoneModel = "";
    public static String osVersion = "";
    public static String imei = "";
    public static String appVersionName = "";
    public static int appVersionCode = 0;

    public static void initConfigValue(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            appVersionCode = packageInfo.versionCode;
            appVersionName =packageInfo.versionName;

            phoneModel = Build.MODEL;
            osVersion = Build.VERSION.RELEASE;
            // The steps run in order, so if getDeviceId throws, the version and build fields are
            // already set and imei keeps its previous value.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();

            String config = " 手机型号：" + phoneModel
                    + " 系统版本：" + osVersion
                    + " IMEI：" + imei
                    + " APP VERSION CODE：" + appVersionCode
                    + " APP VERSION NAME：" + appVersionName;
            Log.i(LOG_TAG, config);
        } catch (Exception e) {
            Log.i(LOG_TAG, "Config.initConfigValue error",e);
        }
    }
}
