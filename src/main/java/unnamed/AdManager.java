/*
 * Defines the shared base for the ad managers and the stored state they read and write through
 * SharedPreferences. An on/off flag for the SDK lives in one preference file. A single cached ad
 * (type, response, video URL and an expiry three hours ahead) lives in "cache_pref". A
 * next-allowed ad call time, 20 seconds after the last one was recorded, lives in "next_ad_call".
 * Subclasses supply fetching, parsing and showing through the abstract methods. The static helpers
 * need only a Context, so they work before any manager exists.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashMap;

public abstract class AdManager {
    protected static final String AD_CACHING = "cache_pref";
    /**
     * The 20 seconds named here match the 20000 ms gap that setNextAdCallTime writes.
     */
    public static final String ERROR_AD_CALLED_BEFORE_TIME = "Ad called before 20 secs, request ignored.";
    public static final String ERROR_NO_INTERNET = "Internet connection not found.";
    public static final String ERROR_NULL = "can not be null.";
    public static final String ERROR_INVALID_PLACEMENT_ID = "Invalid placement id: Placement id should be less than 100, setting to default 0.";
    public static final String ERROR_AD_AVAILABLE_IN_CACHE = " ad available in cache, request ignored.";
    public static final String ERROR_INVALID_AD_RECEIVED = "Invalid ad received.";
    public static final String ERROR_AD_NOT_IN_CACHE = "ad is not available in cache.";
    public static final String ERROR_SDK_DISABLED = "SDK is disabled, please enable to receive ads.";
    static final String URL_AD_CALL = "https://api.adserver.example/VR/adcall.php";
    static final String URL_TEST_AD_CALL = "https://api.adserver.example/VR/test_adcall.php";
    static final String URL_VAST_REPORT = "https://api.adserver.example/Vast/handle_events.php";
    static final String AD_TYPE = "ad_type";
    static final String RESPONSE = "response";
    static final String VIDEO_URL = "videoUrl";
    static final String EXPIRY_TIME = "time";
    private static final String START_TIME = "startTime";
    private static final String SDK_ENABLED = "SDKEnabled";
    private static final String SDK_PREFERENCE = "sdkPrefs";
    public Context context;


    /**
     * Rejects a null context at once, so every helper below can call getSharedPreferences on it
     * without a check.
     */
    public AdManager(Context context) {
        if (context == null) {
            throw new NullPointerException("Context can not be null.");
        } else {
            this.context = context;
        }
    }

    /**
     * Removes the expiry, response and video URL entries, plus an entry whose key is the ad type's
     * name. The commit result is only logged, so a failed delete is not reported to the caller.
     */
    public static void deleteJson(Context context, UnityMessenger.AdType adType) {
        SharedPreferences preferences = context.getSharedPreferences(AD_CACHING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(adType.toString());
        editor.remove(EXPIRY_TIME);
        editor.remove(RESPONSE);
        editor.remove(VIDEO_URL);
        Logger.debug("Deleting json: " + adType + ": " + editor.commit());
    }

    /**
     * Writes true only when no flag has been stored yet. A value set earlier through
     * enableSDK(context, false) therefore survives this call.
     */
    public static void enableSDK(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SDK_PREFERENCE, Context.MODE_PRIVATE);
        if (pref == null || !pref.contains(SDK_ENABLED)) {
            enableSDK(context, true);
        }
    }

    /**
     * Uses a synchronous commit, so the flag is on disk before this returns. Any exception is
     * printed and swallowed, so callers never see a failure.
     */
    public static void enableSDK(Context context, boolean isEnabled) {
        try {
            SharedPreferences pref = context.getSharedPreferences(SDK_PREFERENCE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(SDK_ENABLED, isEnabled);
            editor.commit();

            Logger.info("SDK enabled: " + isEnabled);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns false when the flag was never written or reading it throws. The SDK therefore counts
     * as disabled until enableSDK has run once.
     */
    public static boolean isSDKEnabled(Context context) {
        boolean isEnabled = false;
        try {
            SharedPreferences pref = context.getSharedPreferences(SDK_PREFERENCE, Context.MODE_PRIVATE);
            if (pref != null && !pref.equals(null) && pref.contains(SDK_ENABLED)) {
                isEnabled = pref.getBoolean(SDK_ENABLED, false);
            }
        } catch (Exception e) {
            Logger.warn("Exception occurred while enabling sdk", e);
        }
        return isEnabled;
    }

    public abstract void getAd(int placementId);

    public abstract boolean isAdAvailable();

    public abstract void showAd();

    public abstract void setAppId(int appId);

    public abstract void setApiKey(String apiKey);

    public abstract void init();

    public abstract void setTestMode(boolean testMode);

    public abstract void enableCaching(boolean enabled);

    public abstract void parseAdJson(String json, UnityMessenger.AdType adType, UnityMessenger messenger);

    /**
     * Returns null unless a response is cached. When one is, the map holds the ad type as an enum,
     * the response, the video URL and the expiry, which reads as 0 if it is missing. The ad type
     * is rebuilt with valueOf from its stored name, so that name must still match a constant of
     * UnityMessenger.AdType.
     */
    public HashMap<String, Object> getJson() {
        SharedPreferences adPrefs = this.context.getSharedPreferences(AD_CACHING, Context.MODE_PRIVATE);
        HashMap info;
        if (adPrefs.contains(RESPONSE)) {
            info = new HashMap();
            info.put(AD_TYPE, UnityMessenger.AdType.valueOf(adPrefs.getString(AD_TYPE, null)));
            info.put(RESPONSE, adPrefs.getString(RESPONSE, null));
            info.put(VIDEO_URL, adPrefs.getString(VIDEO_URL, null));
            info.put(EXPIRY_TIME, adPrefs.getLong(EXPIRY_TIME, 0L));
        } else {
            info = null;
        }
        return info;
    }

    public boolean saveJson(UnityMessenger.AdType adType, String videoUrl, String response) {
        SharedPreferences adPrefs = this.context.getSharedPreferences(AD_CACHING, Context.MODE_PRIVATE);
        SharedPreferences.Editor adPrefsEditor = adPrefs.edit();
        adPrefsEditor.putString(AD_TYPE, adType.toString());
        // 3600000 ms is one hour, so the expiry is three hours after saving. For example, saving
        // at 1,000,000 ms stores 10,801,000.
        long expiryTime = 3600000L * 3 + System.currentTimeMillis();
        adPrefsEditor.putLong(EXPIRY_TIME, expiryTime);
        adPrefsEditor.putString(VIDEO_URL, videoUrl);
        adPrefsEditor.putString(RESPONSE, response);
        // A synchronous commit, so the returned boolean tells whether all four values reached
        // disk.
        return adPrefsEditor.commit();
    }

    /**
     * Returns 0 when no call time has ever been recorded.
     */
    public long getNextAdCallTime() {
        SharedPreferences adPrefs = this.context.getSharedPreferences("next_ad_call", Context.MODE_PRIVATE);
        return adPrefs.getLong(START_TIME, 0L);
    }

    public void setNextAdCallTime() {
        SharedPreferences adPrefs = this.context.getSharedPreferences("next_ad_call", Context.MODE_PRIVATE);
        SharedPreferences.Editor adPrefsEditor = adPrefs.edit();
        // The next call is allowed 20000 ms (20 seconds) from now. The value is stored as absolute
        // epoch milliseconds, so it stays valid across restarts.
        long nextAdCallTime = 20000L + System.currentTimeMillis();
        adPrefsEditor.putLong(START_TIME, nextAdCallTime);
        adPrefsEditor.commit();
        Logger.info("Next ad call time: " + (new Date(nextAdCallTime)).toString());
    }
}
