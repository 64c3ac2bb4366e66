/*
 * Declares what a VAST player must provide: lifecycle calls from initAd through start, pause,
 * resume, stop and unload; queries about skipping, clicking and end cards; and hooks for layout,
 * volume and heat-map tracking. Delay arguments are in milliseconds. Event lists the notices in
 * playback order, quartiles included, followed by user actions and the error.
 */
package unnamed;

import android.view.View;
import android.webkit.WebView;

/**
 * Calls a VAST video player answers. Event names what the player dispatches into its event
 * record and tracking.
 */
public interface AdEventListener {

    void adClicked();

    void adClose();

    void adDestroy(int timeToDelayInMs);

    void adVolumeChange();

    boolean close();

    void closeEndCard(WebView webView, int timeToDelayInMs);

    int getSkipTime();

    void initAd(int adType, int videoLength, String campaignId, int videoHeight, String unityObjName, String eventUrl);

    boolean isAdClickable();

    boolean isAdSkippable();

    boolean isEndCardAvailable();

    void pauseAd();

    void resizeAd(int height, int width, String gameObjectName);

    void resumeAd();

    void setBackground(View view, String color);

    void setHeatMap(String s_pose, String x, String y);

    boolean skipAd();

    void startAd();

    void startEndCard();

    void stopAd(int timeToDelayInMs);

    boolean unload();

    enum Event {
        AdLoaded,
        AdImpression,
        AdVideoStart,
        AdVideoFirstQuartile,
        AdVideoMidpoint,
        AdVideoThirdQuartile,
        AdVideoComplete,
        AdClickThru,
        AdSkipped,
        AdPaused,
        AdPlaying,
        AdVolumeChange,
        AdUserClose,
        AdError
    }
}
