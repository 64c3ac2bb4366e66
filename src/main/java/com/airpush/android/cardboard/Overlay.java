/*
 * Holds the last loaded overlay ad in static state and shows it in a web view that draws into a
 * surface. loadAd stores the JSON, its size and the showing flag. Each Overlay copies that JSON in
 * its constructor, so loadAd must come first, and a later load leaves an existing view unchanged.
 * prepareClick arms a click; a touch-up, or a link followed after any touch, then sends one click,
 * which posts a PushAd notification and tells UnityMessenger. notifyClose reports the hotspot,
 * tells UnityMessenger and clears the showing flag.
 */
package com.airpush.android.cardboard;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AdManager;
import unnamed.DeviceInfo;
import unnamed.Logger;
import unnamed.PushAd;
import unnamed.UnityMessenger;
import unnamed.UnityMessenger.AdType;
import unnamed.UnityMessenger.ErrorType;
import unnamed.VastEventReporter;

/**
 * The overlay ad. loadAd keeps the ad; WebController then builds an Overlay that shows its
 * creative and draws it into WebController's Surface.
 */
public class Overlay extends SurfaceWebView {

	/**
	 * Shared by all instances: the last ad passed to loadAd, read once by each constructor.
	 */
	private static JSONObject loadedAd;
	private static int adWidth;
	private static int adHeight;
	/**
	 * Set by loadAd and cleared only by notifyClose.
	 */
	private static boolean showing = false;

	private final Activity activity;
	private final UnityMessenger tracker;
	private final JSONObject ad;
	private String hotspot;
	private boolean clickArmed = false;
	private boolean touched = false;

	public static void loadAd(Context context, JSONObject json, UnityMessenger messenger) {
		loadedAd = json;
		// optInt yields 0 for a missing key, so a JSON without a size reports 0 x 0.
		adWidth = json.optInt("width");
		adHeight = json.optInt("height");
		showing = true;
		// Only one ad is cached; showing the cached overlay consumes it
		if (DeviceInfo.isCachingEnabled())
			AdManager.deleteJson(context, AdType.overlay);
		messenger.notifyAdLoaded(AdType.overlay);
	}

	public static boolean isShowing() {
		return showing;
	}

	public static int getAdWidth() {
		return adWidth;
	}

	public static int getAdHeight() {
		return adHeight;
	}

	public Overlay(final Activity a) {
		super(a);
		this.activity = a;
		this.ad = loadedAd;
		tracker = new UnityMessenger(activity);
		setupSettings(activity);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				redrawEverySecond(activity);
				Logger.debug("Overlay loading complete");
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Logger.debug("Error in overlay loading: url: " + failingUrl +
						", errorcode: " + errorCode + ", desc: " + description);
				tracker.reportError(ErrorType.INTERNAL, description);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.debug("Clicked: " + url);

				//After a touch the page stays; a click still armed acts here
				if (touched) {
					if (clickArmed)
						sendClick();
				} else {
					// Before any touch, the view follows the link itself.
					view.loadUrl(url);
				}
				// Returning true means the WebView never loads a url on its own; each navigation
				// goes through the branch above.
				return true;
			}
		});
	}

	public void loadContent() {
		String creative = ad.optString("creative");
		int creativeType = ad.optInt("creative_type");
		// optString returns "" for a missing key, so a missing creative lands here; a missing
		// creative_type reads as 0, so the creative is loaded as a url.
		if (creative.isEmpty()) {
			tracker.reportError(ErrorType.INTERNAL, "Overlay creative is missing");
		} else if (creativeType == 0) {
			//URL : Load url
			loadUrl(creative);
		} else if (creativeType == 1) {
			//Markup : Load html
			loadDataWithBaseURL(null, creative, "text/html", "utf-8", null);
		} else {
			//Image with url
			loadImageWithLink(ad.optString("click_url"), creative, "");
		}
	}

	public void prepareClick() {
		clickArmed = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touched = true;
		// Only the lift of a finger sends, and only while a click is armed.
		if (clickArmed && event.getAction() == MotionEvent.ACTION_UP)
			sendClick();
		return super.onTouchEvent(event);
	}

	private void sendClick() {
		// Disarmed before sending, so a touch-up and the link it then triggers send one click, not
		// two.
		clickArmed = false;
		String adType = ad.optString("adtype");
		Logger.info("Overlay click: " + adType);
		// DCC sends "cc" with the number, DCM sends "cm" with the sms text and number, and any
		// other adtype sends "w" with click_url.
		if (adType.equals("DCC"))
			sendClickAction("cc", null, null, ad.optString("number"));
		else if (adType.equals("DCM"))
			sendClickAction("cm", null, ad.optString("sms"), ad.optString("number"));
		else
			sendClickAction("w", ad.optString("click_url"), null, null);
		tracker.notifyAdClicked(AdType.overlay);
	}

	private void sendClickAction(String clickType,
								 String clickThrough, String msg,
								 String number) {

		PushAd pushAd = new PushAd(activity, AdType.overlay);
		JSONArray clickBeacons = ad.optJSONArray("click_beacons");
		// Beacons are set only when the array is present and not empty; each entry is read with
		// optString.
		if (clickBeacons != null && clickBeacons.length() > 0) {
			String[] beaconArray = new String[clickBeacons.length()];
			for (int i = 0; i < beaconArray.length; i++)
				beaconArray[i] = clickBeacons.optString(i);
			pushAd.setClickBeacons(beaconArray);
		}
		pushAd.setClickThroughUrl(clickThrough);
		pushAd.setText(ad.optString("text"));
		pushAd.setTitle(ad.optString("title"));
		pushAd.setClickType(clickType);
		pushAd.setSms(msg);
		pushAd.setNumber(number);
		// PushAd's plain notification takes its large icon from the click url
		pushAd.setClickUrl(ad.optString("image_url", null));
		pushAd.launchNewHttpTask();
	}

	public void setHotspot(String hotspot) {
		this.hotspot = hotspot;
	}

	public void notifyClose() {
		Logger.debug("Sending overlay close");
		HashMap<String, Object> eventData = new HashMap<String, Object>();
		// The hotspot is whatever setHotspot last stored, or null if it was never called.
		eventData.put("hotspot", hotspot);
		eventData.put("close", 1);
		new VastEventReporter(activity).sendEventParams(eventData, ad.optString("event_url"));
		tracker.sendToUnity(AdType.overlay, "onAdClosed");
		showing = false;
	}
}
