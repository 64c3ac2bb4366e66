/*
 * Forwards SDK events and errors to the Unity side. Each message goes through
 * UnityPlayer.UnitySendMessage to the "VirtualSkySDK" game object, with the event name as the
 * method to call. Every send is posted to the activity's UI thread and silently skipped when the
 * activity is null. Ad events carry the ad type's name as their payload. Errors carry
 * "code:message", where the code comes from ErrorType after handleStatusCode maps a server status
 * onto it.
 */
package unnamed;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public final class UnityMessenger {
    private final String errorEventName = "onError";
    private final String adLoadingEventName = "onAdLoading";
    private final String adLoadedEventName = "onAdLoaded";
    private final String adClickedEventName = "onAdClicked";
    private final String adClosedEventName = "onAdClosed";
    private final String adCachedEventName = "onAdCached";
    private final Activity activity;

    public UnityMessenger(Activity activity) {
        this.activity = activity;
    }

    /**
     * A null or empty message becomes "Unknown error". Statuses 100, 120 and 130 map to
     * INTEGRATION, 140, 150 and 204 map to NO_FILL, and any other status maps to INTERNAL. For
     * example, status 150 with message "none" sends "204:none", and status 120 sends code 100.
     */
    public void handleStatusCode(int statusCode, String message) {
        try {
            if (message == null || message.equals("")) {
                message = "Unknown error";
            }
            switch (statusCode) {
                case 100:
                    reportError(UnityMessenger.ErrorType.INTEGRATION, message);
                    break;
                case 120:
                    reportError(UnityMessenger.ErrorType.INTEGRATION, message);
                    break;
                case 130:
                    reportError(UnityMessenger.ErrorType.INTEGRATION, message);
                    break;
                case 140:
                    reportError(UnityMessenger.ErrorType.NO_FILL, message);
                    break;
                case 150:
                    reportError(UnityMessenger.ErrorType.NO_FILL, message);
                    break;
                case 204:
                    reportError(UnityMessenger.ErrorType.NO_FILL, message);
                    break;
                default:
                    reportError(UnityMessenger.ErrorType.INTERNAL, message);
                    break;
            }
        } catch (Exception e) {
            // If the mapping itself throws, the error is still reported as INTERNAL, so Unity
            // always receives an onError.
            reportError(UnityMessenger.ErrorType.INTERNAL, message);
            Logger.error("Error in handleStatusCode", e);
        }
    }

    public void notifyAdCached(UnityMessenger.AdType adType) {
        Logger.info("Ad Cached: " + adType);
        this.sendToUnity(adType, this.adCachedEventName);
    }

    /**
     * The payload is the enum constant's name, such as "vast3d", so a null adType throws inside
     * the posted Runnable on the UI thread and not in the caller.
     */
    public void sendToUnity(final UnityMessenger.AdType adType, final String eventName) {
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage("VirtualSkySDK", eventName, adType.toString());
                }
            });
        }

    }

    /**
     * Logs and then sends. The log line is written even when the activity is null and nothing
     * reaches Unity.
     */
    public void reportError(UnityMessenger.ErrorType errorType, String message) {
        Logger.error("ErrorType: " + errorType + ", Message: " + message);
        this.sendErrorToUnity(errorType, message);
    }

    public void notifyAdLoading(UnityMessenger.AdType adType) {
        Logger.info("Ad loading: " + adType);
        this.sendToUnity(adType, this.adLoadingEventName);
    }

    public void sendErrorToUnity(final UnityMessenger.ErrorType errorType, final String message) {
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage("VirtualSkySDK", errorEventName, errorType.getCode() + ":" + message);
                }
            });
        }

    }

    public void notifyAdLoaded(UnityMessenger.AdType adType) {
        Logger.info("Ad loaded: " + adType);
        this.sendToUnity(adType, this.adLoadedEventName);
    }

    public void notifyAdClicked(UnityMessenger.AdType adType) {
        Logger.info("Ad clicked: " + adType);
        this.sendToUnity(adType, this.adClickedEventName);
    }

    public void notifyAdReceived(UnityMessenger.AdType adType) {
        Logger.info("Ad received: " + adType);
        this.sendToUnity(adType, "onAdReceived");
    }


    /**
     * The constant names are sent to Unity and also stored in, and read back from, the ad cache by
     * name. Renaming one breaks both the Unity handlers and the lookup of older cached entries.
     */
    public static enum AdType {
        vast2d,
        vast3d,
        overlay;

        private AdType() {
        }
    }

    /**
     * These codes are what Unity receives before the colon. INTEGRATION, NO_FILL and INTERNAL are
     * the ones handleStatusCode produces.
     */
    public static enum ErrorType {
        INTEGRATION(100),
        INTERNAL(205),
        NO_FILL(204),
        NETWORK(101),
        PERMISSION_DENIED(102);

        private int code;

        private ErrorType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }
}
