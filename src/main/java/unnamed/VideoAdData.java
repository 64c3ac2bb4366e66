package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.File;

/**
 * What the player reads of the VAST ad being shown: the entry that VastCache.load() took out of
 * the cache, read once at construction.
 */
public final class VideoAdData {
    private final UnityMessenger.AdType adType;
    private final String storedType;
    private final String videoUrl;
    private final long expiryTime;
    private final long responseTime;
    private final long downloadTime;
    private final long fileSize;
    private VastParser parser;

    public VideoAdData(Activity activity, UnityMessenger.AdType adType) {
        this.adType = adType;
        SharedPreferences prefs = activity.getSharedPreferences(VastCache.SHOWN_STORE, 0);
        this.storedType = prefs.getString(AdManager.AD_TYPE, null);
        this.videoUrl = prefs.getString(AdManager.VIDEO_URL, null);
        this.expiryTime = prefs.getLong(AdManager.EXPIRY_TIME, 0L);
        this.responseTime = prefs.getLong(VastCache.RESPONSE_TIME, 0L);
        this.downloadTime = prefs.getLong(VastCache.DOWNLOAD_TIME, 0L);
        this.fileSize = prefs.getLong(VastCache.FILE_SIZE, 0L);
        String response = prefs.getString(AdManager.RESPONSE, null);
        if (response != null) {
            try {
                this.parser = new VastParser(response);
            } catch (Exception e) {
                Logger.error("Cached VAST not parsed", e);
            }
        }
    }

    /**
     * True for an unexpired, parsed ad of this type whose video file exists.
     */
    public boolean isCached() {
        return adType.toString().equals(storedType) && expiryTime > System.currentTimeMillis()
                && parser != null && videoUrl != null && new File(videoUrl).exists();
    }

    public VastParser getVastParser() {
        return parser;
    }

    /**
     * Path of the downloaded video file.
     */
    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * True when the Linear creative has a skip offset.
     */
    public boolean isSkippable() {
        return ((VastParser.Creative) parser.getCreatives().get("video")).isSkippable();
    }

    public long getResponseTime() {
        return responseTime;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getAdInfo() {
        return adType + " video: " + videoUrl + ", size: " + fileSize + " bytes, response: " + responseTime
                + " ms, download: " + downloadTime + " ms";
    }
}
