/*
 * Downloads an image over HTTP GET on a background thread and hands it to a TaskListener on the
 * main thread. doInBackground opens the connection with 20-second connect and read timeouts and
 * caching turned off. It decodes the body only on a 200 response and returns null on any other
 * status or exception. onPostExecute passes that result to deliverResult, which turns null into a
 * rejected completion.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
    final String url;
    final TaskListener<Bitmap> listener;

    public ImageDownloadTask(String url, final TaskListener<Bitmap> taskListener) {
        this.url = url;
        this.listener = taskListener;
        Logger.debug("Image URL: " + url);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        HttpURLConnection conn = null;
        try {
            URL imageUrl = new URL(url);
            conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setRequestMethod("GET");
            // timeout for connection to be established
            conn.setConnectTimeout(20000);
            // timeout for socket read
            conn.setReadTimeout(20000);
            // don't use cached data, force a call to the server
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);

            conn.connect();// this will be blocker call

            int responseCode = conn.getResponseCode();

            // Any status other than 200, including other 2xx codes such as 204, is logged and
            // falls through to the final null return.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                // decodeStream yields null when the bytes are not a decodable image, and that null
                // is reported as a failure like any other.
                final Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                return bitmap;
            } else {
                Logger.warn("Http code: " + responseCode + "message: " + conn.getResponseMessage());
            }
        } catch (Exception e) {
            Logger.error("Network Error, please try again later: ", e);
        } finally {
            // conn is still null if the URL could not be parsed or opened, so disconnect runs only
            // once a connection object exists.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        deliverResult(result);
    }

    /**
     * The timeStamp passed here is always 0.
     */
    protected void deliverResult(Bitmap bitmap) {
        // A null bitmap, whether from a non-200 status, an exception or an undecodable body, is
        // reported as rejected with no payload.
        if (bitmap != null) {
            listener.onTaskComplete(false, 0, bitmap);
        } else {
            listener.onTaskComplete(true, 0, null);
        }
    }
}
