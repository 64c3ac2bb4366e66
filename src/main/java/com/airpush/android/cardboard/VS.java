/*
 * Coordinates ad requests for a Unity-hosted VR app. It holds getAd and showAd behind a validation
 * task, fetches ads over HTTP on a background thread, and either caches the response or hands it
 * straight to the overlay loader. getAd builds an anonymous listener whose launchNewHttpTask posts
 * parameters to the test or live endpoint; its callback sends VAST XML to VastAdLoader and sends
 * JSON through status checks to saveJson or parseAdJson. showAd reads back whatever getJson holds
 * and dispatches by the stored ad type. The validation flags, activity, task and pending request
 * fields are static, so every instance shares them, and outcomes reach the app only through
 * UnityMessenger calls.
 */
package com.airpush.android.cardboard;

import android.app.Activity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdManager;
import unnamed.DeviceInfo;
import unnamed.Logger;
import unnamed.NetworkRequest;
import unnamed.PermissionChecker;
import unnamed.TaskListener;
import unnamed.UnityMessenger;
import unnamed.VastAdLoader;
import unnamed.VastCache;

/**
 * VS puts every request behind a one-time validation step. While validation runs, getAd and showAd
 * only record the request, and onTaskComplete replays it when validation ends. A failed
 * validation makes that replay and later getAd and showAd calls report an integration error.
 */
public final class VS extends AdManager implements TaskListener<Boolean> {

    /**
     * Set by launchNewHttpTask and cleared in onTaskComplete. While it is true, getAd and, with
     * caching on, showAd only set their pending flags.
     */
    private static boolean isValidationInProgress = false;
    /**
     * Only onTaskComplete changes this, so it stays true from a failed validation until a later
     * successful one.
     */
    private static boolean isIntegrationIssue = false;
    private UnityMessenger adListener;
    /**
     * Static and assigned by the constructor, so each new VS replaces the activity that every
     * instance uses for validation and cache deletion.
     */
    private static Activity activity;
    /**
     * Holds only the latest validation task; each launchNewHttpTask overwrites it.
     */
    private static PermissionChecker validationTask;
    /**
     * Pending requests are one-shot flags. Several getAd calls during validation replay once,
     * using the last placement stored in placementId.
     */
    private static boolean pendingGetAd = false;
    private static boolean pendingShowAd = false;
    private static int placementId;

    /**
     * Does not start validation; init must be called for that, and until then the validation flags
     * keep whatever state earlier instances left.
     */
    public VS(Activity activity) {
        super(activity);
        Logger.info("Initialising: " + DeviceInfo.getSdkVersion());

        DeviceInfo.initialize(activity);
        this.activity = activity;
        adListener=new UnityMessenger(activity);

    }

    /**
     * Combines the static showing flags of the VAST player and the overlay.
     */
    private boolean isAdShowing() {
        return (VastAdLoader.isShowing() || Overlay.isShowing());
    }


    /**
     * The flag is global in DeviceInfo. It decides whether fetched ads are stored for showAd or
     * shown at once, and showAd refuses to run without it.
     */
    @Override
    public void enableCaching(boolean cacheEnabled) {
        Logger.info("Cache enabled: "+cacheEnabled);
        DeviceInfo.setCachingEnabled(cacheEnabled);
    }

    /**
     * The checks run in a fixed order: pending validation, failed validation, missing context or
     * disabled SDK, the rate limit, an unexpired cached ad, and a VAST ad on screen. The first
     * match reports and returns without a network call.
     */
    @Override
    public void getAd(final int placement) {

        try {
            if(isValidationInProgress) {
                Logger.debug("Validation In Progress");
                pendingGetAd=true;
                placementId=placement;
            }
            else if(isIntegrationIssue) {
                Logger.debug("Integration issue");
                adListener.reportError(UnityMessenger.ErrorType.INTEGRATION, "Integration issue");
            }
            else {
                Logger.info("Initialising ...");
                if (context == null || !isSDKEnabled(context)) {
                    adListener.reportError(UnityMessenger.ErrorType.INTEGRATION, ERROR_SDK_DISABLED);
                    return;
                }
                // setNextAdCallTime runs when a request is launched, so a second getAd before that
                // time is rejected even if the first request failed.
                if (getNextAdCallTime() > System.currentTimeMillis()) {
                    adListener.reportError(UnityMessenger.ErrorType.INTEGRATION, ERROR_AD_CALLED_BEFORE_TIME);
                    return;
                }
                // isAdAvailable deletes an expired cache entry as a side effect, so an expired ad
                // lets this request go ahead.
                if(isAdAvailable())
                {
                    adListener.reportError(UnityMessenger.ErrorType.INTERNAL, "Ad available in cache, request ignored.");
                    return;
                }
                else if(VastAdLoader.isShowing()){
                    adListener.reportError(UnityMessenger.ErrorType.INTEGRATION,"Another ad request is in progress");
                    return;
                }
                // The listener is both launcher and callback. It passes itself to NetworkRequest
                // as the TaskListener, so the response comes back to handleAdResponse on that
                // request's path.
                TaskListener<String> adCallListener=new TaskListener<String>(){


                    @Override
                    public void onTaskComplete(boolean isRejected, long startTime, String result) {
                        handleAdResponse(isRejected,startTime,result);

                    }

                    private void handleAdResponse(boolean isRejected, long startTime, String json) {


                        Logger.info("Ad Json: " + json);
                        try {
                            // When isRejected is true, the result string is passed on as the
                            // network error text and is not parsed.
                            if (isRejected) {
                                adListener.reportError(UnityMessenger.ErrorType.NETWORK, json);
                            } else {

                                // VAST XML is recognised only by the "<VAST" substring. Anything
                                // else is parsed as JSON, and a parse failure is reported by the
                                // catch below as an invalid ad.
                                // VAST ads play only from the cache, so without caching the
                                // loader refuses them.
                                if (json.contains("<VAST"))  {

                                    new VastAdLoader(context, VS.this,adListener).start(json, startTime, DeviceInfo.isCachingEnabled());
                                } else {

                                    JSONObject jsonObject = new JSONObject(json);
                                    final int jsonStatus;
                                    String message;

                                    // A missing status becomes 0, which is reported as no fill;
                                    // for example {"message":"x"} gives status 0 and NO_FILL.
                                    if (jsonObject.isNull("status"))
                                        jsonStatus = 0;
                                    else
                                        jsonStatus = jsonObject.getInt("status");

                                    if (jsonObject.isNull("message"))
                                        message = "";
                                    else
                                        message = jsonObject.getString("message");
                                    String adType;

                                    if (jsonObject.isNull("adtype"))
                                        adType = "";
                                    else
                                        adType = jsonObject.getString("adtype");


                                    // A fill needs status 200, a message equal to Success in any
                                    // letter case, and a non-empty adtype. For example, status 200
                                    // with message "OK" falls through to handleStatusCode.
                                    if (jsonStatus == 0)
                                        adListener.reportError(UnityMessenger.ErrorType.NO_FILL,"Ads not received");

                                    else if (jsonStatus == 200 && message.equalsIgnoreCase("Success") && !adType.equals("")) {

                                        // With caching, the raw JSON is stored under the overlay
                                        // type so that showAd parses it later. Without caching,
                                        // parseAdJson checks the ad type and loads the overlay
                                        // now.
                                        if (DeviceInfo.isCachingEnabled()) {
                                            saveJson(UnityMessenger.AdType.overlay,null,json);
                                            adListener.notifyAdCached(UnityMessenger.AdType.overlay);

                                        } else {

                                            parseAdJson(json, UnityMessenger.AdType.overlay,adListener);
                                        }
                                    } else
                                        adListener.handleStatusCode(jsonStatus, message);
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("Error: ", e);
                            adListener.reportError(UnityMessenger.ErrorType.INTERNAL, ERROR_INVALID_AD_RECEIVED);
                        }


                    }

                    // Starts the ad call on a new thread named vr, so getAd returns before any
                    // response arrives. Exceptions while building the request are only logged, and
                    // the listener hears nothing.
                    public  void launchNewHttpTask(){
                        try {
                            // The rate limit moves forward before the request is sent, whatever
                            // its outcome.
                            setNextAdCallTime();

                            String supports = DeviceInfo.getSupports(context);
                            String placement_type = "fullpage";

                            HashMap<String,Object> params = new HashMap<>();
                            params.put("supports",supports);
                            params.put("placement_type",placement_type);
                            params.put("placement_id",placement);

                            String url;
                            // The cache parameter mirrors the local caching flag as 1 or 0.
                            if (DeviceInfo.isCachingEnabled())
                                params.put("cache", 1);
                            else
                                params.put("cache", 0);
                            // Test mode switches both the endpoint and the sdk_test parameter.
                            if (DeviceInfo.isTestMode()) {
                                params.put("sdk_test",1);
                                url = "https://api.vrads.example/VR/test_adcall.php";
                            }
                            else {
                                params.put("sdk_test",0);
                                url = "https://api.vrads.example/VR/adcall.php";
                            }

                            NetworkRequest adCallTask = new NetworkRequest(context,this,params,url,0,true);
                            Thread t = new Thread(adCallTask, "vr");
                            t.start();
                        } catch (Exception e) {
                            Logger.error("Error while calling for ad", e);
                        }
                    }
                };
                // Network availability is checked once here. Without it, no request is made and
                // the rate limit is not moved.
                if (NetworkRequest.isNetworkAvailable(context))
                    adCallListener.launchNewHttpTask();
                else
                    adListener.reportError(UnityMessenger.ErrorType.NETWORK, ERROR_NO_INTERNET);

            }
        } catch (Exception e) {
            // Any unexpected exception in the checks or setup becomes a generic integration error.
            Logger.error("Error in startAd", e);
            adListener.reportError(UnityMessenger.ErrorType.INTEGRATION,"Check the log for details");
        }

    }

    /**
     * Starts validation unless one is already running. A second init while validating is ignored,
     * but one after completion validates again.
     */
    @Override
    public void init() {
        if(!isValidationInProgress)
            launchNewHttpTask();
    }

    /**
     * Returns true only when caching is on and the stored entry has a non-empty response whose
     * time lies ahead of the current epoch milliseconds. For example, a time one second in the
     * future gives true. An expired entry is deleted, overlays from the JSON store and VAST ads
     * through VastCache, so the next check returns false. Any exception, such as a missing key, is
     * logged and treated as no ad.
     */
    @Override
    public boolean isAdAvailable() {
        if (DeviceInfo.isCachingEnabled()) {
            try {
                final HashMap<String,Object> json = getJson();
                if(json==null)
                    return false;
                long time = (Long) json.get("time");
                String response = json.get("response").toString();
                UnityMessenger.AdType adtype= UnityMessenger.AdType.valueOf(json.get("ad_type").toString());
                if( response!=null && !response.isEmpty())
                {
                    if(time>System.currentTimeMillis())
                        return true;
                    else
                    {
                        Logger.warn("Cache expired: "+adtype);
                        if(adtype== UnityMessenger.AdType.overlay)
                            deleteJson(activity, UnityMessenger.AdType.overlay);

                        else
                            new VastCache(context,adtype).delete();
                    }
                }
            } catch (Exception e) {
                Logger.warn("Exception:",e);
            }

        }
        return false;
    }

    /**
     * Starts the validation task rather than an ad call. The flag is set before execute so that
     * requests arriving meanwhile are queued, and each run builds its own UnityMessenger for
     * validation errors.
     */
    @Override
    public void launchNewHttpTask() {
        isValidationInProgress=true;
        UnityMessenger listener=new UnityMessenger(activity);
        validationTask = new PermissionChecker(activity,this,listener);
        validationTask.execute();

    }

    /**
     * The in-progress flag is cleared before replay; otherwise the replayed getAd and showAd would
     * only queue themselves again. Success enables the SDK first, so isSDKEnabled passes during
     * replay. getAd is replayed before showAd.
     */
    @Override
    public void onTaskComplete(boolean isRejected, long timeStamp, Boolean isValid) {
        Logger.debug("Validation: "+isValid);
        isValidationInProgress=false;
        if(isValid) {
            isIntegrationIssue=false;
            enableSDK(activity);
            DeviceInfo.onValidationSuccess();
        }
        else
            isIntegrationIssue=true;
        // A failed validation replays them too, so each reports the integration error.
        if(pendingGetAd) {
            pendingGetAd=false;
            getAd(placementId);
        }
        if(pendingShowAd) {
            pendingShowAd=false;
            showAd();
        }
    }

    /**
     * Accepts only status 200 with one of four ad type codes, which go to Overlay.loadAd. Unlike
     * the getAd callback, it does not require the message Success. Status 200 with adtype "OLAU"
     * loads, "XYZ" is reported as an invalid ad, and a missing status or adtype goes to
     * handleStatusCode. Bad JSON or any other exception is reported as an invalid ad.
     */
    @Override
    public void parseAdJson(final String result, final UnityMessenger.AdType adtype,final UnityMessenger adListener) {
        try {
            JSONObject obj = new JSONObject(result);
            final int status;
            String message;

            if (obj.isNull("status"))
                status = 0;
            else
                status = obj.getInt("status");

            if (obj.isNull("message"))
                message = "";
            else
                message = obj.getString("message");
            String adType;

            if (obj.isNull("adtype"))
                adType = "";
            else
                adType = obj.getString("adtype");



            if (status == 200 && !adType.equals("")) {
                // To check ad type: it should be valid
                if (adType.equals("OLAU") || adType.equals("DAU") || adType.equals("DCC") || adType.equals("DCM"))  {

                    Overlay.loadAd(context,obj,adListener);
                } else {

                    Logger.info("Invalid ad type delivered in SmartWall: " + adType);
                    adListener.reportError(UnityMessenger.ErrorType.INTERNAL, ERROR_INVALID_AD_RECEIVED);
                }
            } else
                adListener.handleStatusCode(status,message);
        } catch ( JSONException e) {
            Logger.error("Error in Smart Wall json: ", e);
            adListener.reportError(UnityMessenger.ErrorType.INTERNAL, ERROR_INVALID_AD_RECEIVED);
        } catch (Exception e) {
            Logger.error("Error in Smart Wall response: ", e);
            adListener.reportError(UnityMessenger.ErrorType.INTERNAL, ERROR_INVALID_AD_RECEIVED);
        }
    }

    /**
     * These setters only store values in the shared DeviceInfo, which is read later when requests
     * are built.
     */
    @Override
    public void setApiKey(String apiKey) {
        Logger.info("Setting API Key");
        DeviceInfo.setApiKey(apiKey);
    }

    @Override
    public void setAppId(int appId) {
        Logger.info("Setting AppId: "+appId);
        DeviceInfo.setAppId(appId);
    }

    @Override
    public void setTestMode(boolean testMode) {
        Logger.info("Setting test mode: "+testMode);
        DeviceInfo.setTestMode(testMode);
    }

    /**
     * Works only with caching on and fetches nothing. An overlay entry is re-parsed through
     * parseAdJson, while a VAST entry is loaded from VastCache and announced to Unity, with a
     * separate message for VPAID. Before that, it queues during validation and checks integration
     * state, activity, SDK and network in that order.
     */
    @Override
    public void showAd() {
        try
        {
            Logger.info("Show ad called>>>>");

            if(DeviceInfo.isCachingEnabled()) {
                if (isValidationInProgress) {
                    pendingShowAd=true;
                }
                else if(isIntegrationIssue) {
                    adListener.reportError(UnityMessenger.ErrorType.INTEGRATION, "Integration error, check log for the details.");
                }
                else if (activity == null)
                    adListener.reportError(UnityMessenger.ErrorType.INTEGRATION, "Activity is null.");
                else if (!isSDKEnabled(context))
                    adListener.reportError(UnityMessenger.ErrorType.INTEGRATION, ERROR_SDK_DISABLED);
                else if (!NetworkRequest.isNetworkAvailable(context))
                    adListener.reportError(UnityMessenger.ErrorType.NETWORK, ERROR_NO_INTERNET);
                else
                {
                    HashMap<String,Object> json=getJson();
                    if(json==null)
                        adListener.reportError(UnityMessenger.ErrorType.NO_FILL,ERROR_AD_AVAILABLE_IN_CACHE);
                    else {

                        // ad_type holds an AdType constant name; an unknown name throws and ends
                        // in the catch below.
                        final UnityMessenger.AdType adtype = UnityMessenger.AdType.valueOf(json.get("ad_type").toString());
                        if(adtype== UnityMessenger.AdType.overlay) {
                            parseAdJson(json.get("response").toString(), UnityMessenger.AdType.overlay,adListener);
                            Logger.info("Showing Overlay ad from caching; ");
                        }
                        else if(adtype== UnityMessenger.AdType.vast3d || adtype== UnityMessenger.AdType.vast2d) {
                            final VastCache vastCache=new VastCache(context,adtype);
                            vastCache.load();
                            if(vastCache.isVpaid())
                                adListener.sendToUnity(adtype,"onAdReceivedVpaid");
                            else
                                adListener.notifyAdReceived(adtype);
                            Logger.info("Showing vast ad ad from caching; "+adtype);
                            // Only the VAST branch moves the rate limit here.
                            setNextAdCallTime();

                        }
                        else
                        {
                            Logger.warn("Invalid adtype: "+adtype);
                            adListener.reportError(UnityMessenger.ErrorType.INTEGRATION, ERROR_INVALID_AD_RECEIVED);
                            // An entry of any other type is deleted after the error is reported.
                            deleteJson(context, adtype);
                        }
                    }

                }
            }
            else
            {
                Logger.warn("Caching not enabled");
                adListener.reportError(UnityMessenger.ErrorType.INTEGRATION, "Ad caching not enabled, request ignored.");

            }
        }
        catch (Exception e)
        {
            // Any failure while reading the cache, for example a missing key, is reported as no
            // fill.
            Logger.warn("Exception:",e);
            adListener.reportError(UnityMessenger.ErrorType.NO_FILL,ERROR_AD_AVAILABLE_IN_CACHE);
        }

    }


}
