/*
 * Static helpers that the app calls to build requests and read device facts: they rewrite URL
 * query strings with fixed platform values, encode maps as query strings, sign data with
 * HMAC-SHA1, and read network, telephony, Wi-Fi, package and build details. Many helpers get their
 * context from OlaLiteApplication.getAppContext(), so they depend on it returning a usable
 * context. fillDeviceInfo and createRegistrationParams gather other helpers' results into payload
 * maps. isDailyEventDue reads the last_daily_event_time preference that DailyEventSender writes
 * after a successful send.
 */
package com.lorvinor.lite;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AppUtils {


    /**
     * Rebuilds the query, forcing platform to olalite and app_version to the installed version
     * name, while every other name keeps only its first value. Because the name set holds each
     * name once, ?a=1&a=2 becomes ?a=1. Missing platform and dsw are then appended, so ?x=1
     * becomes ?x=1&platform=olalite&dsw=yes, and an existing dsw keeps its value.
     */
    public static Uri addDefaultQueryParams(Uri url) {
        Set<String> queryParameterNames = url.getQueryParameterNames();

        Uri.Builder builder = url.buildUpon();
        // Without clearing, appendQueryParameter would add to the old query and every name would
        // appear twice.
        builder.clearQuery();

        for (String paramName : queryParameterNames) {
            String modifiedValue = null;
            if (paramName.equals("platform"))
                modifiedValue = "olalite";
            else if (paramName.equals("app_version"))
                modifiedValue = AppUtils.getAppVersion();
            else
                modifiedValue = url.getQueryParameter(paramName);

            builder.appendQueryParameter(paramName, modifiedValue);
        }

        // The check uses the original name set, so a platform that was already rewritten above is
        // not appended a second time.
        if (!queryParameterNames.contains("platform"))
            builder.appendQueryParameter("platform", "olalite");
        if (!queryParameterNames.contains("dsw"))
            builder.appendQueryParameter("dsw", "yes");

        return builder.build();
    }

    /**
     * Works like addDefaultQueryParams, but it forces only platform and then appends key=value
     * unconditionally. If key is already present, it appears twice, with the old value first.
     */
    public static Uri addQueryParam(Uri url, String key, String value) {
        Set<String> queryParameterNames = url.getQueryParameterNames();

        Uri.Builder builder = url.buildUpon();
        builder.clearQuery();

        for (String paramName : queryParameterNames) {
            String modifiedValue = null;
            if (paramName.equals("platform"))
                modifiedValue = "olalite";
            else
                modifiedValue = url.getQueryParameter(paramName);

            builder.appendQueryParameter(paramName, modifiedValue);
        }

        builder.appendQueryParameter(key, value);
        return builder.build();
    }

    /**
     * Checks whether device is connected to network or not.
     */
    public static boolean isNetworkConnected(Context context) {

        // Trusts the active network first. If there is none, or it is not connected, it scans
        // every network for CONNECTED, so a connected network that is not the default still gives
        // true.
        boolean isConnected = false;
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected())
            isConnected = true;
        else if (conMgr != null) {
            NetworkInfo[] info = conMgr.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo networkInfo : info) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        isConnected = true;
                        break;
                    }
                }
            }
        }

        return isConnected;
    }

    public static String getImei() {
        // Stays null when phone permission is missing, when the service or device id is
        // unavailable, or when any exception is thrown. Callers put that null straight into their
        // maps.
        String imei = null;
        try {
            TelephonyManager TelephonyMgr = (TelephonyManager) OlaLiteApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            if(PermissionUtils.hasPhonePermissions() && TelephonyMgr!=null && !TextUtils.isEmpty(TelephonyMgr.getDeviceId())){
                imei=TelephonyMgr.getDeviceId();
                AppLogger.logDebug("imei","imei: "+imei);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imei;
    }

    private static final String SIGNING_KEY = "<HMAC_SIGNING_KEY>";

    public static String signHmacSha1(String data) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        // The key bytes use the platform default charset, while the data is encoded as UTF-8.
        SecretKeySpec signingKey = new SecretKeySpec(SIGNING_KEY.getBytes(), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));
        // Base64.DEFAULT appends a newline, which trim removes. A 20-byte SHA-1 MAC encodes to 28
        // characters, below the 76-character wrap width, so the result is a single line.
        String result = Base64.encodeToString(rawHmac, Base64.DEFAULT).trim();

        return result;
    }

    public static String getNetworkType(){
        // Gives WIFI when the active network is Wi-Fi. Otherwise it maps the telephony network
        // type to 2G, 3G or 4G, and any other code to UnknownNetworkType:<code>; for example,
        // NETWORK_TYPE_UNKNOWN (0) gives UnknownNetworkType:0. An exception leaves Unknown.
        String networkType= "Unknown";
        try {
            final ConnectivityManager cm = (ConnectivityManager) OlaLiteApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI)
                networkType="WIFI";
            else {
                int type = ((TelephonyManager) OlaLiteApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
                switch (type) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        networkType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkType = "4G";
                        break;
                    default:
                        networkType = "UnknownNetworkType"+":"+type;
                }
            }
        }catch (Exception ex){
            //ignore
        }

        return networkType;
    }

    public static String getAppVersion(){
        String appVersion;
        try {
            // Concatenating onto the empty string turns a null versionName into the text null. A
            // package lookup failure gives 0.
            appVersion = "" + OlaLiteApplication.getAppContext().getPackageManager().getPackageInfo(OlaLiteApplication.getAppContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = "0";
        }

        return appVersion;
    }

    /**
     * Returns the Google Play services version name, or 0000 when that package is not installed.
     */
    public static String getGmsVersion(){
        PackageInfo pInfo = null;
        try {
             pInfo = OlaLiteApplication.getAppContext().getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return (pInfo!=null) ?pInfo.versionName:"0000";
    }

    public static String getManufacturer() {
        return  Build.MANUFACTURER;
    }

    public static String getModel() {
        return  Build.MODEL;
    }

    public static String getOsVersion() {
        return  Build.VERSION.RELEASE;
    }

    /**
     * 82800000 ms is 23 hours, so a run up to an hour short of a full day still counts as due.
     * With no stored time the default is 0, the difference is the whole epoch time, and the first
     * run is always due.
     */
    public static boolean isDailyEventDue() {
        long lastDailyEventTime = PreferencesManager.getLong("last_daily_event_time", 0L);
        // due once more than 23 hours have passed
        if (System.currentTimeMillis()-lastDailyEventTime>82800000L)
            return true;
        return false;
    }

    /**
     * device_id may be null when getImei fails.
     */
    public static ArrayMap<String, String> createRegistrationParams(String registrationToken) {
        ArrayMap<String, String> extraParams = new ArrayMap<>();
        extraParams.put("registration_id", registrationToken);
        extraParams.put("platform_type",  "OLALITEAPP");
        try {
            extraParams.put("device_id", AppUtils.getImei());
         } catch(Exception e) {e.printStackTrace();}
        // version comes from getAppVersion, so it is 0 when the package lookup fails.
        extraParams.put("version", AppUtils.getAppVersion());
        return extraParams;
    }

    /**
     * Fills the caller's map in place and overwrites keys of the same name. app_version and imei
     * are always put, imei possibly as null; the other keys are added only when their value is
     * non-empty. ssid and mac are added only when bssid is non-empty.
     */
    public static void fillDeviceInfo(HashMap<String, String> api_payload) {
        String advId = PreferencesManager.getString("adv_id", "");
        String androidId = Settings.Secure.getString(OlaLiteApplication.getAppContext().getContentResolver(),Settings.Secure.ANDROID_ID);
        // Each getWifiInfo call queries the Wi-Fi service afresh, so the three fields come from
        // three separate snapshots.
        String bssid=getWifiInfo().getBSSID();
        String ssid=getWifiInfo().getSSID();
        String macAddress=getWifiInfo().getMacAddress();
        String sim_serial =getSimSerial();
        api_payload.put("app_version", AppUtils.getAppVersion());

        if(!TextUtils.isEmpty(advId)) api_payload.put("adv_id", advId);

        try {
            api_payload.put("imei", AppUtils.getImei());
        } catch(Exception e) {e.printStackTrace();}
        if(!TextUtils.isEmpty(androidId))api_payload.put("android_id",androidId);
        if(!TextUtils.isEmpty(bssid))api_payload.put("bssid",bssid);
        if(!TextUtils.isEmpty(bssid)) api_payload.put("ssid",ssid);
        if(!TextUtils.isEmpty(bssid)) api_payload.put("mac",macAddress);
        if (!TextUtils.isEmpty(sim_serial))api_payload.put("sim_serial",sim_serial);
    }
    private static WifiInfo getWifiInfo() {
        // The Wi-Fi service is taken from the application context.
        WifiManager mgr = (WifiManager)OlaLiteApplication.getAppContext().getApplicationContext().getSystemService ( Context.WIFI_SERVICE);
        return mgr.getConnectionInfo();
    }
    public static String getSimSerial(){
        TelephonyManager TelephonyMgr = (TelephonyManager) OlaLiteApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Returns an empty string when phone permission is missing.
        return PermissionUtils.hasPhonePermissions() ? TelephonyMgr.getSimSerialNumber() : "";
    }

    public static String getSimCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimCountryIso();
    }

    public static String getLanguage() {
        // Gives a three-letter ISO 639-2 code, such as eng for an English locale.
        return Locale.getDefault().getISO3Language();
    }

    /**
     * Joins the entries in the map's iteration order as key=value pairs, UTF-8 URL-encoded and
     * separated by &. A null or empty map gives an empty string. For a map iterating a=x y then
     * b=null, the result is a=x+y&b=.
     */
    public static String toQueryString(Map<String, String> params) {
        StringBuilder queryString = new StringBuilder();

        if(params!=null){
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                // The separator goes before every entry except the first, so there is no leading
                // or trailing &.
                if (queryString.length() > 0)
                    queryString.append("&");
                try {
                    Map.Entry<String, String> param = iterator.next();
                    queryString.append(String.format("%s=%s",
                            urlEncode(param.getKey()), urlEncode(param.getValue())));
                } catch (UnsupportedEncodingException e) {
                    // this should never happen
                }
            }
        }
        return queryString.toString();
    }

    private static String urlEncode(String value) throws UnsupportedEncodingException {
        // Null or empty input becomes the empty string, so a null value encodes as an empty value
        // instead of reaching URLEncoder.
        value = TextUtils.isEmpty(value)?"":value;
        return URLEncoder.encode(value, "UTF-8");
    }

    public static void flushCookies() {
        // From Lollipop on, CookieManager.flush writes cookies to storage. Older releases sync
        // through CookieSyncManager, whose getInstance throws unless createInstance was called
        // earlier.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.flush();
        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
            cookieSyncManager.sync();
        }
    }
}
