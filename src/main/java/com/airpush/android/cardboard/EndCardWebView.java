/*
 * Shows an ad end card in a WebView and turns what the user does on it into click, impression,
 * close and error events. The constructor takes end-card and video settings from the parser held
 * by VideoPlayer, exposes a JavaScript bridge named "mraid" and installs a WebViewClient;
 * loadContent must be called afterwards to choose between a URL, HTML markup or an image link.
 * Once a touch sets the touched flag, navigation away from the end-card content becomes a click:
 * sendClickAction builds a PushAd and launches its HTTP task. Event flags build up in one
 * eventData map, and the whole map is posted to the video event URL on each send. startClickWatch
 * starts a thread that reports an error if no click is handled within three seconds.
 */
package com.airpush.android.cardboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

import unnamed.DeviceInfo;
import unnamed.Logger;
import unnamed.PushAd;
import unnamed.UnityMessenger;
import unnamed.UnityMessenger.AdType;
import unnamed.UnityMessenger.ErrorType;
import unnamed.VastEventReporter;
import unnamed.XmlParser;

public class EndCardWebView extends SurfaceWebView {

	private final Activity activity;
	private final UnityMessenger tracker;
	private AdType adType;
	
	private XmlParser xmlParser;
	private XmlParser.EndCard endcardData;
	private XmlParser.VideoSettings videoData;
	private HashMap<String, Object> eventData;
	private boolean loadError = false;
	private volatile boolean clickHandled = false;

	/**
	 * Hold the last values read by the static helpers below; each call refreshes them from
	 * DeviceInfo.
	 */
	private static int cachedDisplayWidth;
	private static int cachedDisplayHeight;

	/**
	 * Queries DeviceInfo on every call and stores the result in the static cache before returning
	 * it.
	 */
	public static int readDisplayWidth(Context context) {
		cachedDisplayWidth=DeviceInfo.getDisplayWidth(context);
		return cachedDisplayWidth;
	
	}

	public static int readDisplayHeight(Context context)
	{
		cachedDisplayHeight=DeviceInfo.getDisplayHeight(context);
		return cachedDisplayHeight;
	}


	/**
	 * run is synchronized because wait needs this Runnable's monitor. Nothing in this class
	 * notifies it, so the wait lasts about 3000 ms. If no redirect, call or SMS has set
	 * clickHandled by then, error data is sent.
	 */
	Runnable clickTimeout =  new Runnable() {
		@Override
		public synchronized void run() {
			try {
				wait(3000);
				if (!clickHandled) {
					Logger.debug("Endcard click through was not successful, sending error data");
					sendErrorData();
				}
			} catch (InterruptedException e) {
				Logger.error(e.getMessage());
			}
		}
	};

	/**
	 * Set by onTouchEvent and cleared by redirectToUrl. It decides whether navigation counts as a
	 * click and whether startClickWatch starts a timeout.
	 */
	private boolean touched;


	/**
	 * Page script calls these methods as mraid.*. WebView runs them on its own background thread,
	 * not the UI thread. close and closeAd send the same close event; the custom-close calls only
	 * log a warning.
	 */
	public class MraidBridge {
		//To mimic the JS api of mraid
		@JavascriptInterface public void showDialer(String number){
			callNumber(number);
		}

		@JavascriptInterface public void sendSms(String number, String sms) {
			handleSms(number, sms);
		}

		@JavascriptInterface public void open(String url) {
			redirectToUrl(url);
		}

		@JavascriptInterface public void close() {
			notifyClose();
		}

		@JavascriptInterface public void closeAd() {
			notifyClose();
		}

		@JavascriptInterface public void addCloseButton() {
			Logger.warn("addCloseButton Not supported");
		}

		@JavascriptInterface public void  useCustomClose(boolean isCustomClose) {
			Logger.warn("useCustomClose not supported");
		}
	}

	public EndCardWebView(final Activity a, final AdType adType) {
		super(a);
		this.activity = a;
		this.adType = adType;
		tracker = new UnityMessenger(activity);
		xmlParser = VideoPlayer.getParser();
		// With no parser, only an error is reported. The bridge, the client and the data fields
		// are then never set up.
		if (xmlParser == null) {
			tracker.reportError(ErrorType.INTERNAL, "Xml Parser is null");
		} else {
			 endcardData = (XmlParser.EndCard) xmlParser.getElements().get("endcard");
			 videoData = ((XmlParser.Video)xmlParser.getElements().get("video")).getSettings();
			eventData = new HashMap<String, Object>();
			setupSettings(activity);
	    	addJavascriptInterface(new MraidBridge() , "mraid");
	    	setWebViewClient( new WebViewClient() {
				@Override
				public void onLoadResource(WebView view, String url) {
					// Only for end-card type 1 after a touch: any resource other than the content
					// URL stops the page load and is treated as a click through.
					if(touched&& (videoData.getEndcardType()==1)&& !url.equals(endcardData.getContent()))
					{
						stopLoading();
						redirectToUrl(url);
					} else
					{
						super.onLoadResource(view, url);
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// The impression is sent only after the page finishes. If onReceivedError set
					// loadError first, sendImpression sends error data instead.
					redrawEverySecond(activity);
					sendImpression();
					tracker.sendToUnity(adType, "onEndcardLoaded");
					Logger.debug("End-card loading complete");
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					tracker.sendToUnity(adType, "onEndcardLoading");
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					Logger.debug("Error in ad Endcard loading: url: " + failingUrl +
							", errorcode: " + errorCode + ", desc: " + description);
					// Read later by sendImpression and loadContent.
					loadError = true;
					tracker.reportError(ErrorType.INTERNAL, description);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Logger.debug("Clicked: " + url);

					//After a touch, urls other than the end card content are redirected
					if (touched && !url.equals(endcardData.getContent())) {
						redirectToUrl(url);
					} else {
						// Before any touch, navigation stays inside this view. Returning true
						// stops WebView from loading the URL a second time.
						view.loadUrl(url);
					}
					return true;
				}
			});
		}
	}

	/**
	 * Resetting touched means a further navigation needs a new touch to count as a click.
	 */
	private synchronized void redirectToUrl(String url) {
		touched=false;
		try {
            // clickHandled is set before the URL check, so even an empty URL keeps the click
            // timeout from reporting an error.
            clickHandled = true;
            if (url == null || url.equals("")) {
                    Logger.error("Redirect url is null: ");
            } else {

                Logger.info("Endcard Redirecting>> ");

                if (videoData.isSdkRedirect()) {
                    Logger.debug("SDK Redirect url: " + url);

					sendClickAction("w", url, null, null);
                } else {
                    String rurl, finalUrl;
                    rurl = URLEncoder.encode(url, "UTF-8");

                    // Example: redirect API "A?x=1" and url "p?q=1" give "A?x=1&rurl=p%3Fq%3D1".
                    // If the API URL is null or empty, the raw url is used instead.
                    finalUrl = videoData.getRedirectApiUrl() + "&rurl=" + rurl;
                    if (videoData.getRedirectApiUrl() == null || videoData.getRedirectApiUrl().isEmpty()) {
                        finalUrl = url;
                    }

                    Logger.debug("API Redirect url: " + finalUrl);
					sendClickAction("w", finalUrl, null, null);
                }

            	sendEndcardClick("endcardOpen");
            }
        } catch (Exception e) {
        	Logger.warn("Not able to redirect: ", e);
        	sendErrorData();
		}
	}

	private void callNumber(String number) {
		clickHandled = true;
		sendEndcardClick("endcardCall");

		// "w", "cc" and "cm" are the same click types that NotifyService dispatches on.
		sendClickAction("cc", null, null, number);
	}

	private void handleSms(String number, String sms) {
		clickHandled = true;
		sendEndcardClick("endcardSms");
		sendClickAction("cm", null, sms, number);
    }

	private void sendClickAction(String clickType,
								 String clickThrough, String msg,
								 String number) {

		PushAd ad = new PushAd(activity, adType);
		Set<String> clickBeacons = endcardData.getClickBeacons();
		String clickUrl = null;
		if (clickBeacons != null && !clickBeacons.isEmpty()) {
			String[] beaconArray = new String[clickBeacons.size()];
			clickBeacons.toArray(beaconArray);
			// The first beacon in the set's iteration order becomes the base URL for an icon
			// click. All beacons are still passed to the ad.
			clickUrl = beaconArray[0];
			ad.setClickBeacons(beaconArray);
		}
		if (videoData.isIconClick()) {
			// Example: beacon "B?id=7" and clickThrough "p?q=1" give "B?id=7&rurl=p%3Fq%3D1".
			// Without a beacon or a clickThrough, or when encoding fails, the plain clickThrough
			// is used and the icon is disabled.
			if (clickUrl == null || clickUrl.isEmpty() || clickThrough == null) {
				Logger.warn("Icon click is null>>");
				ad.setClickThroughUrl(clickThrough);
				ad.setIconEnabled(false);
			} else {
				try {
					clickUrl += "&rurl=" + URLEncoder.encode(clickThrough, "UTF-8");
					Logger.debug("icon click: " + clickUrl);
					ad.setClickThroughUrl(clickUrl);
					ad.setIconEnabled(videoData.isIconClick());
				} catch (UnsupportedEncodingException e) {
					Logger.error("Issue with url encode: ", e);
					ad.setClickThroughUrl(clickThrough);
					ad.setIconEnabled(false);
				}
			}
		} else {
			ad.setClickThroughUrl(clickThrough);
		}


		ad.setText(xmlParser.getText());
		ad.setTitle(xmlParser.getTitle());
		ad.setClickType(clickType);
		ad.setSms(msg);
		ad.setNumber(number);
		ad.setImageUrl(videoData.getImageUrl());
		ad.setBigPictureEnabled(videoData.isBigPicture());
		ad.setIconUrl(videoData.getIconUrl());
		// With icon click on, the icon flag was already set in the branch above, so it is taken
		// from isIconEnabled only here.
		if (!videoData.isIconClick())
			ad.setIconEnabled(videoData.isIconEnabled());
		ad.launchNewHttpTask();
	}

	private void sendImpression() {
		try {
			if(loadError){
				sendErrorData();
			}else{
				// The flag stays in the map, so each later post of eventData includes it again.
				eventData.put("endcardImpression", 1);
				Set<String> imps = endcardData.getImpressions();
				if (imps != null && !imps.isEmpty()) {
					String[] impUrls = new String[imps.size()];
					imps.toArray(impUrls);
					new VastEventReporter(activity).sendEvent(impUrls);
				}
			}
		} catch(Exception ex) {
			Logger.error("Error occurred in sendEndcardImpressiosn: " + ex.getMessage());
		}
	}
	
	/**
	 * Tells Unity about the click and posts the general click flag along with the specific one,
	 * such as "endcardCall".
	 */
	private void sendEndcardClick(String eventName) {
		try {
			tracker.notifyAdClicked(adType);
			eventData.put("endCardAdClick", 1);
			eventData.put(eventName, 1);
			sendEndcardData();
		} catch (Exception e) {
			Logger.error("Error occurred in sendEndcardClick: " + e.getMessage());
		}
	}
	
	public void notifyClose() {
		Logger.debug("Sending end card close");
		eventData.put("endcardClose", 1);
		sendEndcardData();
	}
	
	
	private void sendErrorData() {
		try {
			eventData.put("endcardError", 1);
			sendEndcardData();
			tracker.reportError(ErrorType.INTERNAL, "Error in endcard loading");
		} catch (Exception e) {
			Logger.error("Error occurred in send EndcardClick: " + e.getMessage());
		}
	}
	
	/**
	 * Posts every flag set so far, not only the newest one.
	 */
	private void sendEndcardData() {
		Logger.debug("Sending endcard data");
		new VastEventReporter(activity).sendEventParams(eventData, videoData.getEventUrl());
	}


	/**
	 * Does nothing without a prior touch. Each call resets clickHandled and starts a new timeout
	 * thread.
	 */
	public void startClickWatch() {
		if (touched) {
			clickHandled = false;
			new Thread(clickTimeout, "click").start();
		}
	}

	/**
	 * The checks run in order, and the first match wins. A type-1 end card with a URL loads that
	 * URL. Otherwise content type 0 loads the content as a URL, content type 1 loads it as HTML,
	 * and failing both an image with a click URL is shown.
	 */
	public void loadContent() {
		if ((videoData.getEndcardType() == 1) && (endcardData.getUrl() != null && !endcardData.getUrl().isEmpty())) {
			//URL : Load url
			this.loadUrl(endcardData.getUrl());
		} else if (videoData.getContentType() == 0 && (endcardData.getContent() != null && !endcardData.getContent().isEmpty())) {
			//URL : Load url
			this.loadUrl(endcardData.getContent());
		} else if (videoData.getContentType() == 1 && (endcardData.getContent() != null && !endcardData.getContent().isEmpty())) {
			//Markup : Load html
			loadDataWithBaseURL(null,
					endcardData.getContent(),
					"text/html", "utf-8", null);
		} else if (endcardData.getImageUrl() != null && !endcardData.getImageUrl().isEmpty() &&
				(endcardData.getClickUrl() != null && !endcardData.getClickUrl().isEmpty())) {
			//Image with url
			loadImageWithLink(endcardData.getClickUrl(), endcardData.getImageUrl(), endcardData.getAltText());
		} else {
			// With nothing to show, loadError is set and the caller receives a
			// NullPointerException.
			loadError = true;
			throw new NullPointerException("Requires details for Content bar are not present in response.");
		}
	}

	public int getCloseDelay() {
		return (int)videoData.getCloseDelay();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Logger.debug("EndCard onDetachedFromWindow called>>");
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.debug("Endcard onTouchEvent called: x: " + event.getX()+", getY: " + event.getY());
        Logger.debug("Endcard onTouchEvent called: getRawX: " + event.getRawX()+", getRawY: " + event.getRawY());
        // Every touch event, moves included, sets the flag before WebView handles it, so
        // navigation started by that touch already sees it.
        touched = true;
        return super.onTouchEvent(event);
    }


}
