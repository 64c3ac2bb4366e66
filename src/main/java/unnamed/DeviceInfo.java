package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/**
 * Static SDK settings and device facts. The settings are what VS sets; the device facts are read
 * from Android on every call.
 */
public final class DeviceInfo {
    private static final String SDK_VERSION = "1.0";
    /**
     * One id per process.
     */
    private static final String SESSION_ID = UUID.randomUUID().toString();
    private static Activity activity;
    private static int appId;
    private static String apiKey;
    private static boolean testMode;
    private static boolean cachingEnabled;
    private static String userAgent;
    private static volatile String advertisingId;
    private static volatile boolean adOpt;
    private static volatile long requestTimestamp;
    private static String latitude;
    private static String longitude;
    private static String locProvider;
    private static String locType;
    private static float locAccuracy;

    private DeviceInfo() {
    }

    /**
     * Keeps the activity and fetches the advertising id on a thread named "adid". Until that
     * thread is done, getAdvertisingId returns null and isAdOpt false.
     */
    public static void initialize(Activity activity) {
        DeviceInfo.activity = activity;
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    adOpt = info.isLimitAdTrackingEnabled();
                    advertisingId = info.getId();
                } catch (Exception e) {
                    Logger.error("Advertising id not available", e);
                }
            }
        }, "adid").start();
    }

    /**
     * Sets a new request timestamp, then constructs AdRequestParams, which computes the token from
     * it and starts a location lookup. Call on the main thread.
     */
    public static void onValidationSuccess() {
        requestTimestamp = System.currentTimeMillis();
        new AdRequestParams(activity);
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static int getAppId() {
        return appId;
    }

    public static void setAppId(int appId) {
        DeviceInfo.appId = appId;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static void setApiKey(String apiKey) {
        DeviceInfo.apiKey = apiKey;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static void setTestMode(boolean testMode) {
        DeviceInfo.testMode = testMode;
    }

    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public static void setCachingEnabled(boolean cachingEnabled) {
        DeviceInfo.cachingEnabled = cachingEnabled;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setUserAgent(String userAgent) {
        DeviceInfo.userAgent = userAgent;
    }

    public static String getAdvertisingId() {
        return advertisingId;
    }

    /**
     * True when the user limited ad tracking.
     */
    public static boolean isAdOpt() {
        return adOpt;
    }

    /**
     * Epoch milliseconds of the last onValidationSuccess, 0 before it. The token carries the same
     * value.
     */
    public static long getRequestTimestamp() {
        return requestTimestamp;
    }

    public static String getSessionId() {
        return SESSION_ID;
    }

    /**
     * MD5 of the text as lowercase hex.
     */
    public static String hash(String text) {
        return digest("MD5", text);
    }

    /**
     * SHA-1 of the text as lowercase hex.
     */
    public static String sha(String text) {
        return digest("SHA-1", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            byte[] bytes = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Logger.error(algorithm + " error", e);
            return null;
        }
    }

    /**
     * "sms,tel" on a device with telephony, else "": what a creative may ask of the device.
     */
    public static String getSupports(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return "sms,tel";
        }
        return "";
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The Android release, e.g. "15".
     */
    public static String getVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getCarrier(Context context) {
        return telephony(context).getNetworkOperatorName();
    }

    /**
     * MCC and MNC of the registered network, e.g. "310260".
     */
    public static String getNetworkOperator(Context context) {
        return telephony(context).getNetworkOperator();
    }

    public static String getCountry(Context context) {
        return telephony(context).getNetworkCountryIso();
    }

    public static boolean getWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getNetworkSubType(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null ? null : info.getSubtypeName();
    }

    /**
     * Any connected network but 2G mobile (GPRS, EDGE, CDMA, 1xRTT, iDEN) counts as fast.
     */
    public static boolean isConnectionFast(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }

    public static String getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static int getDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Screen size class large or xlarge.
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Whether external storage is available to the app (its external files dir exists).
     */
    public static boolean getSdCard(Context context) {
        return context.getExternalFilesDir(null) != null;
    }

    /**
     * Whether installing from unknown sources is allowed.
     */
    public static boolean getUnknownSource(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Whether the app may add a home screen shortcut; false before initialize.
     */
    public static boolean getIcon() {
        return activity != null && PermissionChecker.hasIconPermission(activity);
    }

    public static String getLatitude() {
        return latitude;
    }

    public static void setLatitude(String latitude) {
        DeviceInfo.latitude = latitude;
    }

    public static String getLongitude() {
        return longitude;
    }

    public static void setLongitude(String longitude) {
        DeviceInfo.longitude = longitude;
    }

    public static String getLocProvider() {
        return locProvider;
    }

    public static void setLocProvider(String locProvider) {
        DeviceInfo.locProvider = locProvider;
    }

    public static float getLocAccuracy() {
        return locAccuracy;
    }

    public static void setLocAccuracy(float locAccuracy) {
        DeviceInfo.locAccuracy = locAccuracy;
    }

    /**
     * The provider LocationFinder used: "1" network, "2" GPS; null before the first fix.
     */
    public static String getLocType() {
        return locType;
    }

    public static void setLocType(String locType) {
        DeviceInfo.locType = locType;
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    static NetworkInfo activeNetwork(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
