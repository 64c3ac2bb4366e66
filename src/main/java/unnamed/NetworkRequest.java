/*
 * Sends one form-encoded POST and reports the outcome through a TaskListener. The constructor only
 * stores its arguments. run sleeps if asked and can first add the device parameters from
 * AdRequestParams to the caller's own map. It then encodes the non-null entries, posts them with
 * 20 s connect and read timeouts, and reads the body on HTTP 200. Every other outcome, an
 * interrupted sleep included, becomes a rejection that carries an error text.
 */
package unnamed;

import android.content.Context;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * POSTs the params form-encoded to the url. Run it on its own thread; the listener is called on
 * that thread, with the moment the request was sent (epoch ms).
 */
public final class NetworkRequest implements Runnable {
    private final Context context;
    private final TaskListener<String> listener;
    private final HashMap<String, Object> params;
    private final String url;
    /**
     * Milliseconds to sleep on the running thread before anything else; 0 or less sends at once.
     */
    private final long delay;
    private final boolean addDeviceParams;

    /**
     * delay is a wait in ms before sending. addDeviceParams merges AdRequestParams.buildParams
     * into params first.
     */
    public NetworkRequest(Context context, TaskListener<String> listener, HashMap<String, Object> params, String url, long delay, boolean addDeviceParams) {
        this.context = context;
        this.listener = listener;
        this.params = params;
        this.url = url;
        this.delay = delay;
        this.addDeviceParams = addDeviceParams;
    }

    /**
     * Null values are left out of the form. HTTP 200 hands the body over; any other status or a
     * failure hands over an error text as a rejection.
     */
    @Override
    public void run() {
        // Starts as the start of the run and is moved to just before the write, so a successful
        // send reports when the body went out, not the delay; an earlier failure reports the
        // start.
        long sentAt = System.currentTimeMillis();
        // Cleared only after a 200 body has been read to the end.
        boolean rejected = true;
        String result;
        HttpURLConnection conn = null;
        try {
            if (delay > 0) {
                Thread.sleep(delay);
            }
            if (addDeviceParams) {
                try {
                    // putAll writes into the caller's map, so the device params stay there after
                    // the run; if building them fails, the listener gets a rejection here and no
                    // request is made.
                    params.putAll(AdRequestParams.buildParams(context));
                } catch (Exception e) {
                    Logger.error("Request params error", e);
                    listener.onTaskComplete(true, System.currentTimeMillis(), e.getMessage());
                    return;
                }
            }

            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // For example, {a="x y", b=null, c=1} gives a=x+y&c=1; the pair order follows the
                // HashMap, and & goes only between pairs.
                if (entry.getValue() != null) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
                }
            }
            byte[] body = form.toString().getBytes("UTF-8");

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The header is sent only after a user agent has been stored.
            if (DeviceInfo.getUserAgent() != null) {
                conn.setRequestProperty("User-Agent", DeviceInfo.getUserAgent());
            }

            sentAt = System.currentTimeMillis();
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = is.read(buffer); n != -1; n = is.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                is.close();
                rejected = false;
                result = bytes.toString("UTF-8");
            } else {
                // A non-200 body is not read; a 404, say, gives "Http code: 404 message: "
                // followed by the server's message.
                result = "Http code: " + responseCode + " message: " + conn.getResponseMessage();
            }
        } catch (Exception e) {
            Logger.error("Network Error, please try again later: ", e);
            result = "Network Error, please try again later: " + e;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early return above, when conn is still null.
                conn.disconnect();
            }
        }

        listener.onTaskComplete(rejected, sentAt, result);
    }

    public static boolean isInternetAvailable(Context context) {
        // Gives the same answer as isNetworkAvailable.
        return isNetworkAvailable(context);
    }

    /**
     * Whether the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = DeviceInfo.activeNetwork(context);
        return info != null && info.isConnected();
    }
}
