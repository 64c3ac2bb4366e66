package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Caches a VAST answer: parses it, downloads its media file into the app's files directory and
 * saves both through AdManager.saveJson and VastCache, then tells Unity onAdCached. The work runs
 * on a thread named "vast". A parse or download failure is reported to Unity and nothing is
 * cached.
 */
public final class VastAdLoader {
    private static volatile boolean loading = false;
    private final Context context;
    private final AdManager manager;
    private final UnityMessenger listener;

    public VastAdLoader(Context context, AdManager manager, UnityMessenger listener) {
        this.context = context;
        this.manager = manager;
        this.listener = listener;
    }

    /**
     * True from start() until the load has cached the ad or failed.
     */
    public static boolean isShowing() {
        return loading;
    }

    /**
     * startTime is when the ad call was sent; the response time is measured from it. With cache
     * false the ad is refused, as showAd only plays cached VAST ads.
     */
    public void start(final String xml, final long startTime, final boolean cache) {
        final long responseTime = System.currentTimeMillis() - startTime;
        if (!cache) {
            listener.reportError(UnityMessenger.ErrorType.INTEGRATION, "Ad caching not enabled, request ignored.");
            return;
        }
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    load(xml, responseTime);
                } finally {
                    loading = false;
                }
            }
        }, "vast").start();
    }

    private void load(String xml, long responseTime) {
        VastParser parser;
        try {
            parser = new VastParser(xml);
        } catch (Exception e) {
            Logger.error("Error in vast xml: ", e);
            listener.reportError(UnityMessenger.ErrorType.INTERNAL, AdManager.ERROR_INVALID_AD_RECEIVED);
            return;
        }
        UnityMessenger.AdType adType = parser.getAdType();
        listener.notifyAdLoading(adType);

        File file = new File(context.getFilesDir(), "vast_" + System.currentTimeMillis() + ".mp4");
        long downloadStart = System.currentTimeMillis();
        try {
            download(parser.getMediaFileUrl(), file);
        } catch (Exception e) {
            Logger.error("Video download failed: ", e);
            file.delete();
            listener.reportError(UnityMessenger.ErrorType.NETWORK, "Video download failed.");
            return;
        }
        long downloadTime = System.currentTimeMillis() - downloadStart;
        long fileSize = file.length();
        Logger.info("Video cached: " + file.getAbsolutePath() + ", size: " + fileSize + ", download: " + downloadTime + " ms");

        // The metadata goes first: the saved entry is what VS and showAd see as the cached ad.
        new VastCache(context, adType).save(responseTime, downloadTime, fileSize);
        manager.saveJson(adType, file.getAbsolutePath(), xml);
        listener.notifyAdCached(adType);
    }

    /**
     * Only a 200 answer is written to the file; anything else throws.
     */
    private static void download(String url, File file) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setUseCaches(false);
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception("Http code: " + responseCode);
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
