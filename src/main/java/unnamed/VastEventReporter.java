/*
 * Reports VAST playback events, in one of two ways. sendEventParams merges URL-encoded key=value
 * pairs into a parameter map and posts it to the VAST report endpoint through NetworkRequest.
 * sendEvent hands a list of tracking URLs to VastEventTask. Both methods do nothing in test mode
 * or when there is no internet connection. Both run the network work on a new thread, so they
 * return at once, and any failure is only logged.
 */
package unnamed;

import android.content.Context;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;

public final class VastEventReporter {
    private final Context context;

    public VastEventReporter(Context context) {
        this.context = context;
    }

    /**
     * Writes the decoded pairs into the caller's map, so the caller sees the added keys
     * afterwards. A null or empty adParam sends params unchanged.
     */
    public final void sendEventParams(final HashMap<String, Object> params, final String adParam) {
        try {
            if (DeviceInfo.isTestMode()) {
                Logger.debug("Running in test mode, event ignored");
            } else {
                try {
                    if (adParam != null && !adParam.equals("")) {
                        // Decoding runs before splitting, so encoded separators count. For
                        // example, "a%3D1%26b%3D2" decodes to "a=1&b=2", which adds a→"1" and
                        // b→"2".
                        String[] pairs = URLDecoder.decode(adParam, "UTF-8").split("&");
                        int count = pairs.length;

                        for (int index = 0; index < count; ++index) {
                            String pair = pairs[index];

                            try {
                                // Only the text before the first "=" and the text between the
                                // first and second "=" are kept. "k=v=w" stores k→"v". "k" and
                                // "k=" give a single part, so they throw and are skipped.
                                String[] keyValue = pair.split("=");
                                params.put(keyValue[0], keyValue[1]);
                            } catch (Exception ignored) {
                                // malformed pairs are skipped
                            }
                        }
                    } else {
                        Logger.info("Ad param is null");
                    }
                } catch (Exception e) {
                    Logger.warn("Error occurred while sending: ", e);
                }

                // Holds the map's lock while the listener is built and the thread is started, not
                // while the request itself runs.
                synchronized (params) {
                    final TaskListener<String> listener = new TaskListener<String>() {
                        public void logResult(boolean isRejected, long timeStamp, String result) {
                            Logger.info("Vast log: " + result);
                        }

                        @Override
                        public void launchNewHttpTask() {
                            try {
                                NetworkRequest r = new NetworkRequest(VastEventReporter.this.context, this, params, AdManager.URL_VAST_REPORT, 0L, false);
                                Thread t = new Thread(r, "vast_report");
                                t.start();
                            } catch (Exception e) {
                                Logger.info("Error occurred while sending data: ", e);
                            }

                        }

                        @Override
                        public void onTaskComplete(boolean isRejected, long timeStamp, String result) {
                            this.logResult(isRejected, timeStamp, result);
                        }
                    };
                    if (NetworkRequest.isInternetAvailable(this.context)) {
                        listener.launchNewHttpTask();
                    } else {
                        Logger.error("Error occurred while sending data: Internet connection not found.");
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn("Error occurred while sending data: ", e);
        }

    }

    /**
     * Synchronized on this reporter, so concurrent calls start their threads one at a time. When
     * the device is offline it returns without logging.
     */
    public synchronized final void sendEvent(String... urls) {
        try {
            if (DeviceInfo.isTestMode()) {
                Logger.debug("Running in test mode, event ignored");
            } else {
                if (urls == null || urls.length == 0) {
                    Logger.error("Url null");
                    return;
                }

                Logger.debug("Inside sendEventData() ");
                if (NetworkRequest.isInternetAvailable(this.context)) {
                    synchronized (urls) {
                        Logger.info("Sending event: " + Arrays.toString(urls));
                        // The tracking URLs are fired on their own "vast_event" thread with the
                        // user agent stored in DeviceInfo.
                        VastEventTask t = new VastEventTask(DeviceInfo.getUserAgent(), urls);
                        Thread thread = new Thread(t, "vast_event");
                        thread.start();
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Logger.info("Data not sent", e);
        }

    }
}
