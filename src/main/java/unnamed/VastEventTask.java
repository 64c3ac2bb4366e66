package unnamed;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs each tracking url in turn on the calling thread. Null and empty urls are skipped; the
 * status or failure of each one is only logged.
 */
final class VastEventTask implements Runnable {
    private final String userAgent;
    private final String[] urls;

    public VastEventTask(String userAgent, String... urls) {
        this.userAgent = userAgent;
        this.urls = urls;
    }

    @Override
    public void run() {
        for (String url : urls) {
            if (url == null || url.isEmpty()) {
                continue;
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
                conn.setUseCaches(false);
                if (userAgent != null) {
                    conn.setRequestProperty("User-Agent", userAgent);
                }
                Logger.info("Event: " + url + " status: " + conn.getResponseCode());
            } catch (Exception e) {
                Logger.warn("Event not sent: " + url, e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}
