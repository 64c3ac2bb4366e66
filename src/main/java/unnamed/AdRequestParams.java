/*
 * Gathers the device and app data that is sent with an ad request. Building an instance does the
 * side work. It starts at most one location lookup at a time, records the WebView user agent in
 * DeviceInfo, and computes a request token. The static buildParams then reads those stored values
 * back into one parameter map. The location fields reach the map only after onLocationFound has
 * stored them, and only when the user has not opted out.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Locale;

class AdRequestParams implements LocationFinder.LocationCallback {
    /**
     * Static, so it holds the token from the most recently built instance and stays null until one
     * has been built. buildParams sends whatever is here at call time.
     */
    private static String token;
    /**
     * Prevents starting a second LocationFinder while one is running. It is cleared when no lookup
     * starts, and in onLocationFound.
     */
    private static boolean locating = false;

    public AdRequestParams(Context context) {
        try {
            if (!locating) {
                locating = true;
                LocationFinder finder = new LocationFinder();
                // The result of startLocationUpdates becomes the flag, so a lookup that did not
                // start leaves locating false and a later instance can try again.
                locating = finder.startLocationUpdates(context, this);
            } else {
                Logger.debug("Location fetching is in progress");
            }

            String userAgent = this.getUserAgent(context);
            Logger.debug("UA: " + userAgent);
            DeviceInfo.setUserAgent(userAgent);
        } catch (Exception e) {
            Logger.error("UA Error", e);
        }

        try {
            String tokenBlock = DeviceInfo.getAdvertisingId();
            if (tokenBlock == null || tokenBlock.equals("")) {
                tokenBlock = "NOT FOUND";
            }

            // The token is a hash of a hash. The inner hash is of the advertising ID, or of "NOT
            // FOUND" when that ID is null or empty. Its result is joined with the app id and the
            // request timestamp, and that whole string is hashed again.
            tokenBlock = DeviceInfo.hash(tokenBlock) + DeviceInfo.getAppId() + DeviceInfo.getRequestTimestamp();

            token = DeviceInfo.hash(tokenBlock);
        } catch (Exception e) {
            Logger.debug("Token conversion Error ");
        }

    }

    /**
     * Throws NullPointerException when the advertising ID is null or empty, or when the app id is
     * 0, so callers must set these first and be ready to catch. Every other value is put in as
     * DeviceInfo returns it, with no further checks.
     */
    static HashMap<String, Object> buildParams(Context context) {
        HashMap params = new HashMap();
        String advertisingId = DeviceInfo.getAdvertisingId();
        if (advertisingId != null && !advertisingId.isEmpty()) {
            params.put("imei", DeviceInfo.hash(advertisingId));
            params.put("imei_sha", DeviceInfo.sha(advertisingId));
            params.put("deviceUniqueness", "ADV");
            if (DeviceInfo.getAppId() == 0) {
                throw new NullPointerException("Entered app id is invalid");
            } else {
                params.put("APIKEY", DeviceInfo.getApiKey());
                params.put("appId", DeviceInfo.getAppId());
                params.put("token", token);
                params.put("request_timestamp", DeviceInfo.getRequestTimestamp());
                params.put("packageName", DeviceInfo.getPackageName(context));
                params.put("version", DeviceInfo.getVersion());
                String carrier = DeviceInfo.getCarrier(context);
                params.put("carrier", carrier);
                params.put("networkOperator", DeviceInfo.getNetworkOperator(context));
                params.put("phoneModel", DeviceInfo.getPhoneModel());
                params.put("manufacturer", DeviceInfo.getManufacturer());
                params.put("sdkversion", DeviceInfo.getSdkVersion());
                params.put("wifi", DeviceInfo.getWifi(context));
                params.put("useragent", DeviceInfo.getUserAgent());
                params.put("screenSize", DeviceInfo.getScreenSize(context));
                params.put("networkSubType", DeviceInfo.getNetworkSubType(context));
                params.put("isTablet", String.valueOf(DeviceInfo.isTablet(context)));
                params.put("SD", DeviceInfo.getSdCard(context));
                params.put("isConnectionFast", DeviceInfo.isConnectionFast(context));
                params.put("unknownsource", DeviceInfo.getUnknownSource(context));
                params.put("appName", DeviceInfo.getAppName(context));
                params.put("dpi", DeviceInfo.getDpi(context));
                params.put("src", "vr");
                params.put("sessionId", DeviceInfo.getSessionId());
                String language = DeviceInfo.getLanguage();
                params.put("language", language);
                Locale locale = Locale.getDefault();
                params.put("locale", locale);
                params.put("adv_id", DeviceInfo.getAdvertisingId());
                params.put("adOpt", DeviceInfo.isAdOpt());
                // Stores the raw Configuration orientation int, not a name.
                params.put("orientation", context.getResources().getConfiguration().orientation);
                params.put("icon", DeviceInfo.getIcon());
                // Latitude, longitude, provider, type, accuracy and country go into the map only
                // when isAdOpt is false.
                if (!DeviceInfo.isAdOpt()) {
                    params.put("longitude", DeviceInfo.getLongitude());
                    params.put("latitude", DeviceInfo.getLatitude());
                    params.put("locProvider", DeviceInfo.getLocProvider());
                    params.put("locType", DeviceInfo.getLocType());
                    params.put("locAccuracy", DeviceInfo.getLocAccuracy());
                    params.put("country", DeviceInfo.getCountry(context));
                }

                return params;
            }
        } else {
            throw new NullPointerException("Advertising id not available.");
        }
    }

    /**
     * On API levels above Jelly Bean (16), the public static getDefaultUserAgent is used.
     */
    private String getUserAgent(Context context) {
        String userAgent = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            userAgent = WebSettings.getDefaultUserAgent(context);
        } else {
            try {
                // On older levels, WebSettings is built through its hidden (Context, WebView)
                // constructor, with a null WebView. Accessibility is reset in the finally block
                // even if construction throws.
                Constructor constructor = WebSettings.class.getDeclaredConstructor(new Class[]{Context.class, WebView.class});
                constructor.setAccessible(true);

                try {
                    WebSettings settings = (WebSettings) constructor.newInstance(new Object[]{context, null});
                    userAgent = settings.getUserAgentString();
                } finally {
                    constructor.setAccessible(false);
                }
            } catch (Exception e) {
                // If reflection fails, a real WebView is created only to read its user agent
                // string.
                userAgent = new WebView(context).getSettings().getUserAgentString();
            }
        }

        return userAgent;
    }

    /**
     * Clears locating first, so a new lookup may start even if storing the result throws. A null
     * location changes nothing stored in DeviceInfo.
     */
    @Override
    public void onLocationFound(Location location, int providerUsed) {
        try {
            locating = false;
            if (location == null) {
                Logger.debug("Location null: ");
            } else {
                // Values are turned into strings by concatenating them with "". The provider
                // number is kept as text in locType.
                String lat = "" + location.getLatitude();
                String lng = "" + location.getLongitude();
                String locType = "" + providerUsed;
                DeviceInfo.setLocType(locType);
                DeviceInfo.setLocAccuracy(location.getAccuracy());
                DeviceInfo.setLocProvider(location.getProvider());
                Logger.debug("Location: lat " + lat + ", lon " + lng);
                DeviceInfo.setLatitude(lat);
                DeviceInfo.setLongitude(lng);
            }
        } catch (Exception e) {
            Logger.error("Location error", e);
        }

    }
}
