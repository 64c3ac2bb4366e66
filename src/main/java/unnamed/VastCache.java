package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The VAST side of the cache. AdManager's "cache_pref" holds the cached ad (type, XML, video path,
 * expiry); this class keeps its metadata (response time, download time, file size) in
 * "vast_cache", and the ad being shown, copied out of "cache_pref" by load(), in "vast_shown",
 * which VideoAdData reads.
 */
public final class VastCache {
    static final String CACHE_STORE = "vast_cache";
    static final String SHOWN_STORE = "vast_shown";
    static final String RESPONSE_TIME = "responseTime";
    static final String DOWNLOAD_TIME = "downloadTime";
    static final String FILE_SIZE = "fileSize";
    private final Context context;
    private final UnityMessenger.AdType adType;
    private boolean vpaid;

    public VastCache(Context context, UnityMessenger.AdType adType) {
        this.context = context;
        this.adType = adType;
    }

    /**
     * Keeps the metadata of the ad just saved through AdManager.saveJson.
     */
    boolean save(long responseTime, long downloadTime, long fileSize) {
        SharedPreferences.Editor editor = context.getSharedPreferences(CACHE_STORE, 0).edit();
        editor.clear();
        editor.putLong(RESPONSE_TIME, responseTime);
        editor.putLong(DOWNLOAD_TIME, downloadTime);
        editor.putLong(FILE_SIZE, fileSize);
        return editor.commit();
    }

    /**
     * Takes the cached entry of this type out of "cache_pref" as the ad being shown, with its
     * metadata; the video file stays for the player. Consuming the entry lets the next ad be
     * requested. Does nothing when no entry of this type is cached.
     */
    public void load() {
        SharedPreferences cache = context.getSharedPreferences(AdManager.AD_CACHING, 0);
        if (!cache.contains(AdManager.RESPONSE) || !adType.toString().equals(cache.getString(AdManager.AD_TYPE, null))) {
            Logger.warn("No cached ad of type " + adType);
            return;
        }
        String response = cache.getString(AdManager.RESPONSE, null);
        SharedPreferences metadata = context.getSharedPreferences(CACHE_STORE, 0);
        SharedPreferences.Editor editor = context.getSharedPreferences(SHOWN_STORE, 0).edit();
        editor.clear();
        editor.putString(AdManager.AD_TYPE, adType.toString());
        editor.putString(AdManager.RESPONSE, response);
        editor.putString(AdManager.VIDEO_URL, cache.getString(AdManager.VIDEO_URL, null));
        editor.putLong(AdManager.EXPIRY_TIME, cache.getLong(AdManager.EXPIRY_TIME, 0L));
        editor.putLong(RESPONSE_TIME, metadata.getLong(RESPONSE_TIME, 0L));
        editor.putLong(DOWNLOAD_TIME, metadata.getLong(DOWNLOAD_TIME, 0L));
        editor.putLong(FILE_SIZE, metadata.getLong(FILE_SIZE, 0L));
        editor.commit();
        metadata.edit().clear().commit();
        AdManager.deleteJson(context, adType);
        try {
            vpaid = new VastParser(response).isVpaid();
        } catch (Exception e) {
            Logger.warn("Cached VAST not parsed", e);
        }
    }

    /**
     * Answers for the ad taken by load().
     */
    public boolean isVpaid() {
        return vpaid;
    }

    /**
     * Removes the cached entry, its video file and its metadata.
     */
    public void delete() {
        String videoUrl = context.getSharedPreferences(AdManager.AD_CACHING, 0).getString(AdManager.VIDEO_URL, null);
        AdManager.deleteJson(context, adType);
        if (videoUrl != null) {
            Logger.debug("Video file: " + videoUrl + " deleted: " + new File(videoUrl).delete());
        }
        context.getSharedPreferences(CACHE_STORE, 0).edit().clear().commit();
    }
}
