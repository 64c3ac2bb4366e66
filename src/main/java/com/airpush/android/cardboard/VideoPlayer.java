/*
 * Plays a cached VAST video ad with Android's MediaPlayer, decoding into a SurfaceTexture whose
 * frames native code copies into a texture the host renders, and reports ad tracking events along
 * the way. The constructor takes the cached ad data and parser. init() creates the two locks and
 * resolves SurfaceTexture and Surface by reflection, so it must run before load(), unload() or
 * deinit(). load() prepares the player asynchronously, onPrepared() may start play(), and
 * updateVideoData(), called per frame, copies frames and fires quartile events. Events pass
 * through dispatchEvent(), which flags eventMap and sends tracking URLs; adDestroy() posts
 * eventMap and the heatmap, then may delete the video file.
 */
package com.airpush.android.cardboard;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AdEventListener;
import unnamed.DeviceInfo;
import unnamed.Logger;
import unnamed.PushAd;
import unnamed.UnityMessenger;
import unnamed.UnityMessenger.AdType;
import unnamed.UnityMessenger.ErrorType;
import unnamed.VastEventReporter;
import unnamed.VastParser;
import unnamed.VideoAdData;

public class VideoPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, AdEventListener {
	// Type of the video
	public enum VideoType {
		/**
		 * load() picks a constant by declaration order through VideoType.values()[videoType], so 0
		 * is ON_TEXTURE, 2 is ON_TEXTURE_FULLSCREEN, and an int outside 0..3 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		ON_TEXTURE(0), FULLSCREEN(1), ON_TEXTURE_FULLSCREEN(2), UNKNOWN(3);
		private VideoType(int value) {
			this.value = value;
		}
		private int value;
	};

	// Supported playback states
	public enum PlaybackState {
		/**
		 * The int value is what getStatus() and updateVideoData() hand back to the caller, for
		 * example PLAYING reports 3 and ERROR reports 6.
		 */
		REACHED_END(0), PAUSED(1), STOPPED(2), PLAYING(3), READY(4), NOT_READY(5), ERROR(6);
		private PlaybackState(int value) {
			this.value = value;
		}
		private int value;
	};

	// Used to signal that the playback position should remain unchanged (the current position of the player is used)
	public static final float CURRENT_POSITION = -1;
	// Unity's preferred GameObject
	static String unityGameObject = "Main Camera";
	// to enable event property in event record
	protected HashMap<String, Object> eventMap;

	/**
	 * Static, so every instance shares it: each constructor overwrites it, setting it to null when
	 * the data is not cached, and getParser() returns whatever the latest constructor left.
	 */
	private static VastParser parser;

	/**
	 * Looked up in init() under the "endcard" creative key; only logged there.
	 */
	VastParser.EndCard endCard;
	/**
	 * One-shot flag so updateVideoData() sends the start event once.
	 */
	private boolean startAd = false;
	private VastParser.Creative videoCreative;

	/**
	 * Supplies the close and end delays, the event URL and the click-notification fields; stays
	 * null when the constructor found no cached data.
	 */
	private VastParser.AdParams adParams;
	private final VideoAdData videoAdData;
	/**
	 * In seconds, taken from getLength() when play() starts at position 0; also reported as
	 * "adduration".
	 */
	private float duration;
	/**
	 * Thresholds in seconds from calculateQuartiles(), compared against getCurrentPosition() in
	 * updateVideoData().
	 */
	private float firstQuartile;
	private float secondQuartile;
	private float thirdQuartile;

	/**
	 * Set once the matching quartile event has been sent, so each quartile is reported once per
	 * instance.
	 */
	private boolean firstQuart = false;
	private boolean secondQuart = false;
	private boolean thirdQuart = false;
	/**
	 * Reports errors, loading, clicks and end-card availability to the host.
	 */
	private final UnityMessenger adListener;
	/**
	 * Sends tracking URLs and the final event map; null when the video data was not cached.
	 */
	private final VastEventReporter eventHandler;

	private static String userString;

	// Android specific stuff
	private MediaPlayer mMediaPlayer = null;
	/**
	 * UNKNOWN makes isPlayableOnTexture() false, so most player methods return early until load()
	 * picks a type.
	 */
	private VideoType mVideoType = VideoType.UNKNOWN;
	/**
	 * Typed as Object because SurfaceTexture is reached only through the reflective handles below.
	 */
	private Object mSurfaceTexture = null;
	private Surface mSurface = null;
	/**
	 * Last value from onBufferingUpdate(); 0 until the first callback.
	 */
	private int mCurrentBufferingPercentage = 0;
	/**
	 * Texture name the current SurfaceTexture was created on, set by setupSurfaceTexture().
	 */
	private int mTextureID = 0;
	private Activity mParentActivity = null;
	/**
	 * NOT_READY and ERROR make the texture-mode methods refuse to touch the player.
	 */
	private PlaybackState mCurrentState = PlaybackState.NOT_READY;
	/**
	 * Read by onPrepared() to decide whether to call play() as soon as preparation finishes.
	 */
	private boolean mShouldPlayImmediately = false;
	/**
	 * Offset in seconds stored by load() and passed to play() by onPrepared(), which then resets
	 * it to 0.
	 */
	private float mSeekPosition = -1;
	/**
	 * Both locks are created in init(); load() takes mMediaPlayerLock first and
	 * mSurfaceTextureLock second and releases them in reverse.
	 */
	private ReentrantLock mMediaPlayerLock = null;
	private ReentrantLock mSurfaceTextureLock = null;
	private int adRemainingTime;
	private int adVolume;

	private boolean readyToPlayVideo;
	/**
	 * Key of the video creative in the parser's creative map.
	 */
	String CREATIVE_ID_VIDEO = "video";
	/**
	 * Grows by one JSON object per setHeatMap() call and is sent as a string by adDestroy().
	 */
	private JSONArray heatMap;
	private boolean isErrorOccurred = true;

	/**
	 * Static reflective handles shared by all instances; filled by init() and used by
	 * setupSurfaceTexture(), load(), updateVideoData() and deinit().
	 */
	private static Constructor<?> _surfaceTextureConstructor;
	private static Constructor<?> _surfaceConstructor;

	private static Method _updateTexImageFunc;
	private static Method _getTransformMatrixFunc;
	private static Method _releaseFunc;

	private volatile boolean isPlaying = true;
	private volatile boolean isPaused = false;

	/**
	 * Each stays -1 until set: the media texture by load() through initMediaTexture(), the
	 * destination texture by setTextureId() or setVideoTextureID(), and the FBO by initFBO().
	 */
	private int mMediaTextureID = -1;
	private int mDestTextureID = -1;
	private int mFBO = -1;

	/**
	 * Class names passed to Class.forName() in init().
	 */
	private final String CLASSNAME_SURFACETEXTURE = "android.graphics.SurfaceTexture";
	private final String CLASSNAME_SURFACE = "android.view.Surface";

	/**
	 * Local path of the cached video: load() plays it and deleteData() deletes it.
	 */
	private final String videoUrl;
	/**
	 * Created on the first click and reused; its clicked flag blocks a second click while one is
	 * in progress.
	 */
	private PushAd clickHandler;
	private AdType adType;
	private Handler handler;

	static {
		// Loads the native code behind the native methods; a failure is only logged, so later
		// native calls would throw UnsatisfiedLinkError.
		loadLibrary("VirtualSky");
	}

	// Constructor
	public VideoPlayer(Activity activity, String adType) {
		this.mParentActivity = activity;
		// The string must match an AdType constant name exactly, or valueOf throws
		// IllegalArgumentException.
		this.adType = AdType.valueOf(adType);
		adListener = new UnityMessenger(mParentActivity);
		this.videoAdData = new VideoAdData(activity, this.adType);
		// Without cached data, only an error is reported; the video URL, event reporter and parser
		// are set to null, and the creative, ad params and event map stay null.
		if (!videoAdData.isCached()) {
			parser = null;
			this.videoUrl = null;
			this.eventHandler = null;
			adListener.reportError(ErrorType.INTERNAL, "Video data not available in cache.");
		} else {
			parser = videoAdData.getVastParser();
			this.videoUrl = videoAdData.getVideoUrl();
			// The cast assumes the "video" entry is a Creative.
			videoCreative = (VastParser.Creative) parser.getCreatives().get(CREATIVE_ID_VIDEO);
			// The skippable flag from the cached data replaces whatever the creative held.
			videoCreative.setSkippable(videoAdData.isSkippable());
			adParams = videoCreative.getAdParams();

			eventMap = new HashMap<String, Object>();
			eventHandler = new VastEventReporter(mParentActivity);
			heatMap = new JSONArray();
		}
	}

	private void calculateQuartiles(final float duration) {
		// Example: a 20 s video gives 5, 10 and 15 seconds.
		firstQuartile = (duration * 25) / 100.0f;
		secondQuartile = (duration * 50) / 100.0f;
		thirdQuartile = (duration * 75) / 100.0f;
	}

	/**
	 * Parses an "h:m:s" or "h:m:s.fff" string into milliseconds, for example "00:01:05.250" gives
	 * 0 + 60000 + 5000 + 250 = 65250. Null or empty input throws NullPointerException, fewer than
	 * three fields throws NoSuchElementException, and non-numeric parts throw
	 * NumberFormatException.
	 */
	static long convertTime(String estimatedTime) {
		// Split time
		long estimateTime;
		if (estimatedTime == null || estimatedTime.equals("")) {
			throw new NullPointerException("Time value is null.");
		}
		StringTokenizer tokenizer = new StringTokenizer(estimatedTime, ":");
		String hour = tokenizer.nextToken();
		String min = tokenizer.nextToken();
		String sec = tokenizer.nextToken();
		System.out.println(hour + "mm " + min + "ss" + sec);
		String msec = "0";
		// The part after the dot is added unchanged as a millisecond count.
		if (sec.contains(".")) {
			StringTokenizer tmpTokenizer = new StringTokenizer(sec, ".");
			sec = tmpTokenizer.nextToken();
			msec = tmpTokenizer.nextToken();
		}
		estimateTime = ((Long.valueOf(hour)) * 3600 * 1000);
		estimateTime += ((Long.valueOf(min)) * 60 * 1000);
		estimateTime += ((Long.valueOf(sec)) * 1000);
		estimateTime += Long.valueOf(msec);

		return estimateTime;
	}

	/**
	 * Deletes the file on a background thread named "delete", so the caller does not wait for file
	 * I/O; failures in either place are only logged.
	 */
	private void deleteData(boolean shouldDelete) {
		try {
			if (shouldDelete)
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							File file = new File(videoUrl);
							Logger.debug("Video file: " + file.getAbsoluteFile() + " deleted: " + DeviceInfo.deleteFile(file));
						} catch (Exception e) {
							Logger.error("Not able to delete video thread.", e);
						}
					}
				}, "delete").start();
		} catch (Exception e) {
			Logger.error("Not able to delete video.", e);
		}
	}

	static public VastParser getParser() {
		return parser;
	}

	/**
	 * Returns whether System.loadLibrary succeeded; for "VirtualSky" the file looked up is
	 * libVirtualSky.so, and both link and security errors are logged instead of thrown.
	 */
	static public boolean loadLibrary(final String libName) {
		final String libfileName = "lib" + libName + ".so";
		boolean isLibraryLoaded = false;
		try {
			System.loadLibrary(libName);
			Logger.info("Native library " + libfileName + " loaded");
			isLibraryLoaded = true;
		} catch (final UnsatisfiedLinkError e) {
			Logger.error("The library " + libfileName + " could not be loaded");
		} catch (final SecurityException e) {
			Logger.error("The library " + libfileName + " was not allowed to be loaded");
		}

		return isLibraryLoaded;
	}

	/**
	 * Returns the public method, or null after logging any lookup exception together with the
	 * running API level.
	 */
	static public Method retrieveClassMethod(Class<?> javaClass, String methodName, Class<?>... methodArgs) {
		Method func = null;
		try {
			func = javaClass.getMethod(methodName, methodArgs);
		} catch (Exception e) {
			Logger.error("Failed to retrieve method '" + methodName + "' at API level " + Build.VERSION.SDK_INT + ": " + e.toString());
			func = null;
		}
		return func;
	}

	/**
	 * Gathers the "Impression" URL of each parsed impression into an array of the same length and
	 * sends them in one call; a missing or empty URL leaves its slot null. Nothing is sent in test
	 * mode, and exceptions are logged.
	 */
	private void sendImpression() {
		try {
			if (DeviceInfo.isTestMode()) {
				Logger.debug("Running in test mode, event ignored");
			} else {
				Logger.debug("inside send impression");
				if (parser != null) {
					List<HashMap<String, String>> impressionData = parser.getImpressions();
					Logger.debug("data from sendImpression() =  " + impressionData.toString());
					String[] impressions = new String[impressionData.size()];
					for (int i = 0; i < impressionData.size(); i++) {
						String url = impressionData.get(i).get("Impression");
						if (url == null || url.equals("")) {

						} else {
							impressions[i] = url;
						}
					}
					Logger.info("Sending impression: count: " + impressions.length);
					Logger.debug("urls: " + Arrays.asList(impressions));
					eventHandler.sendEvent(impressions);
				}
			}
		} catch (Exception e) {
			Logger.error("Error occurred while sending impression data: ", e);
		}

	}

	/**
	 * Looks up the URL set stored under the event name, for example every URL under
	 * "firstQuartile", and sends them together; a missing key only logs a warning. Synchronized on
	 * the same monitor as dispatchEvent() and adDestroy().
	 */
	private synchronized void sendTrackingEvent(String eventType) {
		if (DeviceInfo.isTestMode()) {
			Logger.debug("Running in test mode, event ignored");
		} else {
			String[] trackingEvents;
			Logger.debug("inside sendTrackingEvent() " + eventType);
			try {
				if (videoCreative != null && eventType != null
						&& !eventType.equalsIgnoreCase("")) {
					if (videoCreative.getTrackingEvents() != null) {
						Set<String> trackingUrl = videoCreative
								.getTrackingEvents().get(eventType);
						if (trackingUrl == null || trackingUrl.isEmpty()) {
							Logger.warn("Tracking event key not present in vast xml: "
									+ eventType);
						} else {
							trackingEvents = new String[trackingUrl.size()];
							trackingUrl.toArray(trackingEvents);
							Logger.info("Sending tracking event:" + eventType
									+ " count: " + trackingEvents.length);
							Logger.debug("urls: "
									+ Arrays.asList(trackingEvents));
							eventHandler.sendEvent(trackingEvents);
						}
						trackingEvents = null;
					} else
						Logger.debug("getTrackingEventMap() is null");
				}
			} catch (Exception e) {
				Logger.warn("Error occurred while sending tracking data: ", e);
			}
		}
	}

	/**
	 * Joins the "ClickTracking" URLs and then the "CustomClick" URLs of the video creative;
	 * returns null when neither list has entries, when there is no creative, or when an exception
	 * occurs before the array is built.
	 */
	private String[] getClickTrackingUrls() {
		String[] clickTrackingUrls = null;
		try {
			if (videoCreative != null) {
				List<String> clickUrl = new ArrayList<>();
				List<HashMap<String, String>> list = videoCreative.getClickTrackings();
				if (list != null && !list.isEmpty()) {
					String[] arrayUrl = new String[list.size()];
					for (int i = 0; i < list.size(); i++) {
						arrayUrl[i] = list.get(i).get("ClickTracking");
					}
					clickUrl.addAll(Arrays.asList(arrayUrl));
				}

				list = videoCreative.getCustomClicks();
				if (list != null && !list.isEmpty()) {
					String[] arrayUrl = new String[list.size()];
					for (int i = 0; i < list.size(); i++) {
						arrayUrl[i] = list.get(i).get("CustomClick");
					}
					clickUrl.addAll(Arrays.asList(arrayUrl));
				}
				if (clickUrl.isEmpty()) {
					Logger.debug("Click tracking url null");
					clickTrackingUrls = null;
				} else {
					clickTrackingUrls = clickUrl.toArray(new String[clickUrl.size()]);
					Logger.debug("Click tracking urls: " + Arrays.toString(clickTrackingUrls));
				}
			}
		} catch (Exception e) {
			Logger.error("Error occurred while sending click data: ", e);
		}
		return clickTrackingUrls;
	}

	@Override
	public void adClicked() {
		Logger.info("Ad Clicked");
		try {
			String videoClickUrl = videoCreative.getClickThroughUrl();
			if (videoClickUrl == null || videoClickUrl.length() <= 0) {
			} else {
				dispatchEvent(Event.AdClickThru);
				if (clickHandler == null) {
					clickHandler = new PushAd(mParentActivity,this.adType);
				}
				// Returning here also skips the adDestroy() call at the end of the method.
				if (clickHandler.clicked) {
					Logger.debug("Click notification is in process.. aborting requests");
					return;
				} else {
					clickHandler.setClickThroughUrl(videoClickUrl);
					clickHandler.setClickBeacons(getClickTrackingUrls());
					clickHandler.setText(parser.getText());
					clickHandler.setTitle(parser.getTitle());
					clickHandler.setClickType("w");
					clickHandler.setClickUrl(adParams.getClickUrl());
					clickHandler.setImageUrl(adParams.getImageUrl());
					clickHandler.setBigPictureEnabled(adParams.isBigPictureEnabled());
					clickHandler.setIconEnabled(adParams.isIconEnabled());
					clickHandler.setIconUrl(adParams.getIconUrl());
					clickHandler.launchNewHttpTask();
					if (adListener != null) {
						adListener.notifyAdClicked(this.adType);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("Error occurred while on video click", e);
		}
		// Reached when the click-through URL is empty, after a launched click, or after an
		// exception, so the ad ends with the end delay in each of these cases.
		adDestroy(adParams.getEndTime());
	}

	@Override
	public void adClose() {
		// Records the close event before the final report, which uses the close delay.
		dispatchEvent(Event.AdUserClose);
		adDestroy(adParams.getCloseTime());
	}

	@Override
	public synchronized void adDestroy(int timeToDelayInMs) {
		eventMap.put("adduration", duration);
		eventMap.put("adRemainingTime", adRemainingTime);
		eventMap.put("adResponseTime", videoAdData.getResponseTime());
		eventMap.put("downloadTime", videoAdData.getDownloadTime());
		eventMap.put("fileSize", videoAdData.getFileSize());
		eventMap.put("heatmap", heatMap.toString());
		eventHandler.sendEventParams(eventMap, adParams.getEventUrl());
		Logger.info("Ad destroyed: " + videoAdData.getAdInfo());
		deleteData(videoCreative.shouldDelete());
	}

	@Override
	public void adVolumeChange() {

	}

	public native void bindMediaTexture(int mediaID);

	@Override
	public boolean close() {
		// If we are in MediaPlayer on Texture mode we need to explicitly stop the video.
		if (isPlayableOnTexture()) {
			if (mCurrentState != PlaybackState.NOT_READY && mCurrentState != PlaybackState.ERROR) {
				mMediaPlayerLock.lock();
				if (mMediaPlayer != null) {
					mCurrentState = PlaybackState.STOPPED;
					try {
						mMediaPlayer.stop();
					} catch (Exception e) {
						mMediaPlayerLock.unlock();
						Logger.error("Could not stop playback");
						return false;
					}
				} else {
					// With no player the close event is still recorded, but the result is false.
					mMediaPlayerLock.unlock();
					dispatchEvent(Event.AdUserClose);
					return false;
				}
				mMediaPlayerLock.unlock();
				dispatchEvent(Event.AdUserClose);
				return true;
			}
		}
		return false;
	}

	@Override
	public void closeEndCard(WebView webView, int timeToDelayInMs) {

	}

	/**
	 * Called from updateVideoData() with the 16-float transform read from the SurfaceTexture and
	 * the video's pixel size.
	 */
	public native void copyTexture(int srcTextureID, int dstTextureID, int fbo, float[] textureTransform, int width, int height);

	public boolean deinit() {
		// unload() runs first so the player and its Surface are gone before the SurfaceTexture is
		// released; this method needs init() to have created the locks.
		unload();
		mSurfaceTextureLock.lock();
		if (mSurfaceTexture != null) {
			try {
				_releaseFunc.invoke(mSurfaceTexture);
			} catch (Exception e) {
				Logger.error("Exception in deinit: " + e.getMessage());
			}
			mSurfaceTexture = null;
		}
		mSurfaceTextureLock.unlock();
		return true;
	}

	/**
	 * Sets a "1" flag in eventMap for the event and sends the tracking URLs stored under the same
	 * name. AdImpression sends impression URLs instead, AdClickThru only sets the flag because
	 * click URLs go through PushAd, and events without a case such as AdError do nothing. In test
	 * mode even the flag is skipped.
	 */
	synchronized void dispatchEvent(Event eventFlag) {
		if (DeviceInfo.isTestMode()) {
			Logger.debug("Running in test mode, event ignored");
		} else {
			switch (eventFlag) {
				case AdImpression: {
					eventMap.put("impression", "1");
					sendImpression();
					break;
				}
				case AdClickThru: {
					eventMap.put("adClick", "1");
					break;
				}
				case AdVideoComplete: {
					eventMap.put("complete", "1");
					sendTrackingEvent("complete");
					break;
				}
				case AdSkipped: {
					eventMap.put("skip", "1");
					sendTrackingEvent("skip");
					break;
				}
				case AdPaused: {
					eventMap.put("pause", "1");
					sendTrackingEvent("pause");
					break;
				}
				case AdPlaying: {
					eventMap.put("resume", "1");
					sendTrackingEvent("resume");
					break;
				}
				case AdVideoStart: {
					Logger.debug("Inside AdVideoStart from dispatchEvent");
					eventMap.put("start", "1");
					sendTrackingEvent("start");
					break;
				}
				case AdVideoFirstQuartile: {
					Logger.debug("Inside AdVideoFirstQuartile from dispatchEvent");
					eventMap.put("firstQuartile", "1");
					sendTrackingEvent("firstQuartile");
					break;
				}
				case AdVideoMidpoint: {
					Logger.debug("Inside AdVideoMidpoint from dispatchEvent");
					eventMap.put("midpoint", "1");
					sendTrackingEvent("midpoint");
					break;
				}
				case AdVideoThirdQuartile: {
					Logger.debug("Inside AdVideoThirdQuartile from dispatchEvent");
					eventMap.put("thirdQuartile", "1");
					sendTrackingEvent("thirdQuartile");
					break;
				}
				case AdLoaded: {
					Logger.debug("Inside AdLoaded from dispatchEvent");
					eventMap.put("creativeView", "1");
					sendTrackingEvent("creativeView");
					break;
				}
				case AdVolumeChange: {
					// A volume of 0 reports "mute"; any other value reports "unmute".
					if (adVolume == 0) {
						eventMap.put("mute", "1");
						sendTrackingEvent("mute");
					} else {
						eventMap.put("unmute", "1");
						sendTrackingEvent("unmute");
					}
					break;
				}
				case AdUserClose: {
					eventMap.put("close", "1");
					sendTrackingEvent("close");
					break;
				}

				default:
					break;
			}
		}
	}

	/**
	 * Returns the percentage that the player has pre-buffered
	 *
	 * @return Current buffering percentage
	 */
	public int getCurrentBufferingPercentage() {
		return mCurrentBufferingPercentage;
	}

	/**
	 * Returns the current playback position
	 *
	 * @return Current playback position (in seconds)
	 */
	public float getCurrentPosition() {
		// -1 means the value is unknown: not in texture mode, not ready, errored or no player.
		// Milliseconds become seconds, for example 12500 ms gives 12.5.
		float position = -1.0f;
		if (isPlayableOnTexture()) {
			if (mCurrentState == PlaybackState.NOT_READY || mCurrentState == PlaybackState.ERROR) {
				return position;
			}
			mMediaPlayerLock.lock();
			if (mMediaPlayer != null) {
				position = mMediaPlayer.getCurrentPosition() / 1000.0f;
			}
			mMediaPlayerLock.unlock();
		}
		return position;
	}

	/**
	 * Returns the media's duration
	 *
	 * @return Media duration (in seconds)
	 */
	public float getLength() {
		// Same sentinel and conversion as getCurrentPosition(), applied to the media duration.
		float length = -1.0f;
		if (isPlayableOnTexture()) {
			if (mCurrentState == PlaybackState.NOT_READY || mCurrentState == PlaybackState.ERROR) {
				return length;
			}
			mMediaPlayerLock.lock();
			if (mMediaPlayer != null) {
				length = mMediaPlayer.getDuration() / 1000.0f;
			}
			mMediaPlayerLock.unlock();
		}
		return length;
	}

	@Override
	public int getSkipTime() {
		// Returns seconds: -1 for an empty, zero or bare "%" skip offset; "00:00:05" gives 5000 ms
		// and so 5; "25%" on a 20000 ms video gives (25 * 20000 / 100) / 1000 = 5, with integer
		// division. Any exception, including a missing player in the percentage case, gives 0.
		int skipTime = -1;
		String vastSkipTime;
		try {
			vastSkipTime = videoCreative.getSkipTime();
			if (vastSkipTime == null || vastSkipTime.equals("") || vastSkipTime.equals("0:0:0")
					|| vastSkipTime.equals("00:00:00") || vastSkipTime.equals("%")) {
			} else if (vastSkipTime.contains(":"))
				skipTime = (int) (convertTime(vastSkipTime) / 1000);
			else if (vastSkipTime.contains("%")) {
				vastSkipTime = vastSkipTime.replace("%", "");
				skipTime = ((Integer.parseInt(vastSkipTime) * mMediaPlayer.getDuration()) / 100) / 1000;
			}
		} catch (Exception e) {
			Logger.error("Error in skip time", e);
			skipTime = 0;
		}
		return skipTime;
	}

	/**
	 * Returns the current playback state
	 *
	 * @return Current playback state
	 */
	int getStatus() {
		// Numeric code of the current state, as defined in PlaybackState.
		return mCurrentState.value;
	}

	/**
	 * Returns the video height
	 *
	 * @return Video height (pixel)
	 */
	public int getVideoHeight() {
		int height = -1;
		if (isPlayableOnTexture()) {
			if (mCurrentState == PlaybackState.NOT_READY || mCurrentState == PlaybackState.ERROR) {
				return height;
			}
			mMediaPlayerLock.lock();
			if (mMediaPlayer != null) {
				height = mMediaPlayer.getVideoHeight();
			}
			mMediaPlayerLock.unlock();
		}
		return height;
	}

	/**
	 * Returns the video width
	 *
	 * @return Video width (pixel)
	 */
	public int getVideoWidth() {
		int width = -1;
		if (isPlayableOnTexture()) {
			if (mCurrentState == PlaybackState.NOT_READY || mCurrentState == PlaybackState.ERROR) {
				return width;
			}
			mMediaPlayerLock.lock();
			if (mMediaPlayer != null) {
				width = mMediaPlayer.getVideoWidth();
			}
			mMediaPlayerLock.unlock();
		}
		return width;
	}

	/**
	 * Returns the SDK version
	 *
	 * @return Returns the SDK version
	 */
	public String handshakeVersion(String sdk) {
		// The argument is ignored; the result is the fixed string "2.0".
		String version = "2.0";
		return version;
	}

	/**
	 * Initializes the player and checks if everything needed is supported
	 *
	 * @return Success
	 */
	public boolean init() {
		// Creates both locks and, from API 14, resolves the SurfaceTexture and Surface members by
		// reflection; any missing member returns false before the end-card check. Below API 14 the
		// reflection is skipped, and the end-card lookup only logs, so the method returns true
		// either way.
		boolean result = false;
		mMediaPlayerLock = new ReentrantLock();
		mSurfaceTextureLock = new ReentrantLock();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				Class<?> surfaceTexture = Class.forName(CLASSNAME_SURFACETEXTURE);
				Class<?> surface = Class.forName(CLASSNAME_SURFACE);

				// getConstructor throws NoSuchMethodException instead of returning null, so a
				// missing constructor ends in the catch block below.
				_surfaceTextureConstructor = surfaceTexture.getConstructor(int.class);
				if (_surfaceTextureConstructor == null) {
					Logger.error("Couldn't find SurfaceTexture(int) constructor");
					return result;
				}

				_surfaceConstructor = surface.getConstructor(surfaceTexture);
				if (_surfaceConstructor == null) {
					Logger.error("Couldn't find Surface(SurfaceTexture) constructor");
					return result;
				}

                _updateTexImageFunc = retrieveClassMethod(surfaceTexture, "updateTexImage");
                if (_updateTexImageFunc == null) {
                    Logger.error("Couldn't find SurfaceTexture.updateTexImage() method");
                    return result;
                }
                _getTransformMatrixFunc = retrieveClassMethod(surfaceTexture, "getTransformMatrix", float[].class);
                if (_getTransformMatrixFunc == null) {
                    Logger.error("Couldn't find SurfaceTexture.getTransformMatrix(float[]) method");
                    return result;
                }

				_releaseFunc = retrieveClassMethod(surfaceTexture, "release");
				if (_releaseFunc == null) {
					Logger.error("Couldn't find SurfaceTexture.release() method");
					return result;
				}
			} catch (Exception e) {
				Logger.error("Exception in init: " + e.getMessage());
				return result;
			}
		}
		try {
			// A null parser throws here; the exception is only logged and init() still succeeds.
			endCard = (VastParser.EndCard) parser.getCreatives().get("endcard");
			if (endCard != null) {
				// An end card counts as usable when it has a non-empty URL, or when both its HTML
				// and iframe resources are non-empty.
				if ((endCard.getUrl() != null && !endCard.getUrl().isEmpty())
						|| (endCard.getHtmlResource() != null && !endCard.getHtmlResource().isEmpty()
						&& endCard.getIframeResource() != null && !endCard.getIframeResource().isEmpty())) {
					Logger.debug("End card available");
				} else {
					Logger.warn("Url not present for endcard");
				}
			} else {
				Logger.debug("End-card not present");
			}

		} catch (Exception e) {
			Logger.debug("error occured while parsing companion ad" + e);
		}
		return true;
	}

	@Override
	public void initAd(int adType, int videoLength, String campaignId, int videoHeight, String unityObjName, String eventUrl) {

	}

	public native int initFBO(int dstTextureID, int width, int height);

	public native int initMediaTexture();

	/**
	 * Initializes the native part of the video player
	 */
	public native void initNDK();

	/**
	 * Initializes the Android part of the video player
	 */
	public void initPlayer() {
		// Only forwards to the native initialisation.
		initNDK();
	}

	@Override
	public boolean isAdClickable() {
		try {
			String videoClickUrl = videoCreative.getClickThroughUrl();
			if (videoClickUrl == null || videoClickUrl.length() <= 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean isAdSkippable() {
		// Returns the flag the constructor copied from the cached data.
		return videoCreative.isSkippable();
	}

	@Override
	public boolean isEndCardAvailable() {
		try {
			VastParser.EndCard endCard = (VastParser.EndCard) parser.getCreatives().get("endcard");
			if (endCard != null) {
				if ((endCard.getUrl() != null && !endCard.getUrl().isEmpty())
						|| (endCard.getHtmlResource() != null && !endCard.getHtmlResource().isEmpty()
						&& endCard.getIframeResource() != null && !endCard.getIframeResource().isEmpty())) {
					return true;
				} else {
					Logger.warn("Url not present for endcard");
					return false;
				}

			} else {
				Logger.debug("End-card not present");
			}

		} catch (Exception e) {
			Logger.warn("Error occurred while checking end card");
		}
		return false;
	}

	/**
	 * True when openFd succeeds; an IOException leaves the descriptor null and gives false.
	 */
	public boolean isFileInAssetsFolder(String filename) {
		AssetFileDescriptor descriptor = null;
		try {
			descriptor = mParentActivity.getAssets().openFd(filename);
			descriptor.close();
		} catch (IOException e) {
		}
		return descriptor != null;
	}

	/**
	 * Checks if the video is requested to be playable on full screen
	 *
	 * @return Video full screen playable
	 */
	public boolean isPlayableFullscreen() {
		if (mVideoType == VideoType.FULLSCREEN || mVideoType == VideoType.ON_TEXTURE_FULLSCREEN) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if the video is requested to be playable on texture and it is supported on this plattform
	 *
	 * @return Video can be played on texture
	 */
	public boolean isPlayableOnTexture() {
		// Needs API 14 or newer and a texture video type, so the texture-gated methods do nothing
		// until load() sets the type.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
				(mVideoType == VideoType.ON_TEXTURE ||
						mVideoType == VideoType.ON_TEXTURE_FULLSCREEN));
	}

	/**
	 * Loads the previously defined video file
	 *
	 * @return Success
	 */
	public boolean load() {
		// Plays the cached video as type 0 (ON_TEXTURE) without autoplay, starting at offset 0.
		return load(videoUrl, 0, false, 0);
	}

	/**
	 * Loads the given video file
	 *
	 * @param videoPath           The video file to the load
	 * @param videoType           The type of the video to be played (can be: on texture, fullscreen or on texture fullscreen)
	 * @param startPlayback       Defines whether to start the playback right after the file has been loaded
	 * @param playbackStartOffset Defines the playback starting offset after the file has been loaded
	 * @return Success
	 */
	public boolean load(String videoPath, int videoType, boolean startPlayback, float playbackStartOffset) {
		// Runs only when the state is not READY and no player exists; otherwise it returns false.
		// Texture types create a native texture, wrap it in a SurfaceTexture and Surface, and
		// prepare asynchronously, so READY arrives later in onPrepared(). Type 2 on API 14 or
		// newer becomes ON_TEXTURE_FULLSCREEN, but if the SurfaceTexture fails it becomes
		// FULLSCREEN and READY at once.
		boolean result = true;
		boolean bIsVideoPlayableOnTexture = false;
		VideoType newVideoType = VideoType.values()[videoType];
		boolean bIsVideoPlayableFullscreen = false;

		mMediaPlayerLock.lock();
		mSurfaceTextureLock.lock();
		if ((mCurrentState != PlaybackState.READY) && (mMediaPlayer == null)) {
			if (((newVideoType == VideoType.ON_TEXTURE) || (newVideoType == VideoType.ON_TEXTURE_FULLSCREEN))
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mMediaTextureID = initMediaTexture();
				// Without a SurfaceTexture no player is created and loading continues as a
				// non-texture type.
				if (!setupSurfaceTexture(mMediaTextureID)) {
					Logger.debug("Can't load file to ON_TEXTURE because the Surface Texture is not ready");
				} else {
					try {
						mMediaPlayer = new MediaPlayer();
						mMediaPlayer.setDataSource(videoPath);
						Object[] ctorArgs = {mSurfaceTexture};
						mSurface = (Surface) _surfaceConstructor.newInstance(ctorArgs);
						mMediaPlayer.setOnPreparedListener(this);
						mMediaPlayer.setOnBufferingUpdateListener(this);
						mMediaPlayer.setOnCompletionListener(this);
						mMediaPlayer.setOnErrorListener(this);
						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mMediaPlayer.setSurface(mSurface);
						mShouldPlayImmediately = startPlayback;
						// prepareAsync returns at once; the state stays unchanged until
						// onPrepared() or onError() runs.
						mMediaPlayer.prepareAsync();
						adListener.notifyAdLoading(adType);
						bIsVideoPlayableOnTexture = true;
					} catch (Exception e) {
						Logger.debug("Could not create a Media Player");
						if (mMediaPlayer != null) {
							mMediaPlayer.release();
							mMediaPlayer = null;
						}
						// ERROR makes the texture-gated methods refuse later calls; both locks are
						// released before the early return.
						mCurrentState = PlaybackState.ERROR;
						mMediaPlayerLock.unlock();
						mSurfaceTextureLock.unlock();
						result = false;
						return result;
					}
				} // setupSurfaceTexture
			}
			if (newVideoType == VideoType.FULLSCREEN || newVideoType == VideoType.ON_TEXTURE_FULLSCREEN) {
				bIsVideoPlayableFullscreen = true;
			}
			// Kept for onPrepared(), which passes it to play() when autoplay was requested.
			mSeekPosition = playbackStartOffset;

			if (bIsVideoPlayableFullscreen && bIsVideoPlayableOnTexture) {
				mVideoType = VideoType.ON_TEXTURE_FULLSCREEN;
			} else if (bIsVideoPlayableFullscreen) {
				mVideoType = VideoType.FULLSCREEN;
				mCurrentState = PlaybackState.READY;
			} else if (bIsVideoPlayableOnTexture) {
				mVideoType = VideoType.ON_TEXTURE;
			} else {
				mVideoType = VideoType.UNKNOWN;
			}

			// onPrepared() dispatches AdLoaded again, so texture loads can report creativeView
			// twice.
			dispatchEvent(Event.AdLoaded);
		} else {
			Logger.debug("Already loaded");
			result = false;
		}
		mSurfaceTextureLock.unlock();
		mMediaPlayerLock.unlock();
		return result;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer player, int percentage) {
		mMediaPlayerLock.lock();
		if (mMediaPlayer != null && player == mMediaPlayer) {
			mCurrentBufferingPercentage = percentage;
		}
		mMediaPlayerLock.unlock();
	}

	@Override
	public void onCompletion(MediaPlayer mediaplayer) {
		mCurrentState = PlaybackState.REACHED_END;
		dispatchEvent(Event.AdVideoComplete);
		startEndCard();
		adDestroy(adParams.getEndTime());
	}

	@Override
	public boolean onError(MediaPlayer mediaplayer, int arg1, int arg2) {
		adListener.reportError(ErrorType.INTERNAL, "Error while opening the file. Unloading the media player");
		unload();
		mCurrentState = PlaybackState.ERROR;
		dispatchEvent(Event.AdError);
		startEndCard();
		adDestroy(adParams.getEndTime());
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		mCurrentState = PlaybackState.READY;
		if (mShouldPlayImmediately) {
			play(false, mSeekPosition);
		}
		mSeekPosition = 0;
		dispatchEvent(Event.AdLoaded);
	}

	/**
	 * When the player is missing or not playing, the pause event is still recorded but the result
	 * is false.
	 */
	public boolean pause() {
		if (isPlayableOnTexture()) {
			if (mCurrentState == PlaybackState.NOT_READY || mCurrentState == PlaybackState.ERROR) {
				return false;
			}
			mMediaPlayerLock.lock();
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				try {
					mMediaPlayer.pause();
				} catch (Exception e) {
					mMediaPlayerLock.unlock();
					Logger.error("Could not pause playback");
					return false;
				}
				mCurrentState = PlaybackState.PAUSED;
			} else {
				mMediaPlayerLock.unlock();
				Logger.debug("inside pause()");
				dispatchEvent(Event.AdPaused);
				return false;
			}
			mMediaPlayerLock.unlock();
			Logger.debug("inside pause()");
			dispatchEvent(Event.AdPaused);
			return true;
		}
		return false;
	}

	@Override
	public void pauseAd() {

	}

	/**
	 * Fullscreen mode only checks that fullscreen was requested at load; the player is not
	 * touched. In texture mode it seeks to the given seconds, or rewinds to 0 after the end when
	 * CURRENT_POSITION is given, then starts and sets PLAYING. For example, 2.5 seeks to 2500 ms.
	 */
	public boolean play(boolean fullscreen, float playbackPosition) {
		boolean result = false;
		if (fullscreen) {
			if (isPlayableFullscreen()) {
				result = true;
			} else {
				Logger.debug("Cannot play this video fullscreen, it was not requested on load");
			}
		} else {
			if (isPlayableOnTexture()) {
				if (mCurrentState == PlaybackState.NOT_READY || mCurrentState == PlaybackState.ERROR) {
					Logger.debug("Cannot play this video if it is not ready");
					return false;
				}
				mMediaPlayerLock.lock();
				if (playbackPosition != CURRENT_POSITION) {
					try {
						mMediaPlayer.seekTo((int) (playbackPosition * 1000));
					} catch (Exception e) {
						mMediaPlayerLock.unlock();
						Logger.error("Could not seek to position");
						return false;
					}
				} else if (mCurrentState == PlaybackState.REACHED_END) {
					try {
						mMediaPlayer.seekTo(0);
					} catch (Exception e) {
						mMediaPlayerLock.unlock();
						Logger.error("Could not seek to position");
						return false;
					}
				}
				try {
					mMediaPlayer.start();
				} catch (Exception e) {
					mMediaPlayerLock.unlock();
					Logger.error("Could not start playback");
					return false;
				}
				mCurrentState = PlaybackState.PLAYING;
				mMediaPlayerLock.unlock();
				result = true;
				// A non-zero position means playback resumes, zero means the ad starts
				if (playbackPosition != 0) {
					Logger.debug("inside adResume()");
					dispatchEvent(Event.AdPlaying);
				} else {
					Logger.debug("inside startAd()");
					// The state is already PLAYING, so getLength() returns real seconds; a 30 s
					// video gives quartiles of 7.5, 15 and 22.5. CURRENT_POSITION (-1) counts as
					// non-zero and reports a resume.
					this.duration = getLength();
					calculateQuartiles(duration);
					dispatchEvent(Event.AdImpression);
				}
			} else {
				Logger.debug("Cannot play this video on texture, it was either not requested on load or is not supported on this plattform");
			}
		}
		return result;
	}

	@Override
	public void resizeAd(int height, int width, String gameObjectName) {

	}

	@Override
	public void resumeAd() {

	}

	/**
	 * Converts seconds to whole milliseconds, for example 1.25 gives 1250; returns false with no
	 * player or outside texture mode.
	 */
	public boolean seekTo(float playbackPosition) {
		boolean result = false;
		if (isPlayableOnTexture()) {
			if (mCurrentState == PlaybackState.NOT_READY || mCurrentState == PlaybackState.ERROR) {
				return false;
			}
			mMediaPlayerLock.lock();
			if (mMediaPlayer != null) {
				try {
					mMediaPlayer.seekTo((int) (playbackPosition * 1000));
				} catch (Exception e) {
					mMediaPlayerLock.unlock();
					Logger.error("Could not seek to position");
					return false;
				}
				result = true;
			}
			mMediaPlayerLock.unlock();
		}
		return result;
	}

	// Define the current Activity
	public void setActivity(Activity parentActivity) {
		// Only this field changes; the messenger and ad data created in the constructor keep the
		// earlier activity.
		this.mParentActivity = parentActivity;
	}

	@Override
	public void setBackground(View view, String color) {

	}

	@Override
	public void setHeatMap(String s_pose, String x, String y) {
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("s_pose", s_pose);
			jObj.put("x", x);
			jObj.put("y", y);
			heatMap.put(jObj);
		} catch (Exception e) {
			Logger.error("Error while saving heatmap json: ", e);
		}
	}

	public void setTexture() {
		// Reapplies the stored destination texture, so the FBO can be built once the player knows
		// the video size.
		setVideoTextureID(mDestTextureID);
	}

	/**
	 * Sets the texture ID where the application wants the video to be rendered
	 *
	 * @param destinationTextureID ID of the destination texture
	 */
	public void setTextureId(int destinationTextureID) {
		// Only stores the ID; no FBO is built until setVideoTextureID() or setTexture() runs.
		mDestTextureID = destinationTextureID;
	}

	/**
	 * Sets the texture ID where the application wants the video to be rendered
	 *
	 * @param destinationTextureID ID of the destination texture
	 * @return Success
	 */
	public boolean setVideoTextureID(int destinationTextureID) {
		// Needs texture mode and a player whose size is known; before preparation the width or
		// height is 0, the call returns false and mFBO stays unchanged.
		if (isPlayableOnTexture() && mMediaPlayer != null) {
			mDestTextureID = destinationTextureID;

			int width = mMediaPlayer.getVideoWidth();
			int height = mMediaPlayer.getVideoHeight();
			if (width > 0 && height > 0) {
				mFBO = initFBO(mDestTextureID, width, height);
				return true;
			} else {
				return false;
			}
		} else {
			Logger.debug("Cannot set the video texture ID if it is not playable on texture");
			return false;
		}
	}

	/**
	 * Sets the volume.
	 */
	public boolean setVolume(float volume) {
		// The same volume goes to both channels; returns false outside texture mode, before
		// readiness or with no player.
		boolean result = false;
		if (isPlayableOnTexture()) {
			if (mCurrentState == PlaybackState.NOT_READY || mCurrentState == PlaybackState.ERROR) {
				return false;
			}
			mMediaPlayerLock.lock();
			if (mMediaPlayer != null) {
				mMediaPlayer.setVolume(volume, volume);
				result = true;
			}
			mMediaPlayerLock.unlock();
		}
		return result;
	}

	/**
	 * Releases any previous SurfaceTexture before creating one bound to the given texture name;
	 * returns false below API 14 or on any reflective failure. load() calls it while holding
	 * mSurfaceTextureLock.
	 */
	public boolean setupSurfaceTexture(int textureID) {
		Object[] args = { textureID };
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				if (mSurfaceTexture != null) {
					_releaseFunc.invoke(mSurfaceTexture);
				}
				mSurfaceTexture = _surfaceTextureConstructor.newInstance(args);
			} catch (Exception e) {
				Logger.error("Error in setupSurfaceTexture: " + e.getMessage());
				return false;
			}
			mTextureID = textureID;
		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean skipAd() {
		boolean result = false;
		if (isPlayableOnTexture()) {
			if (mCurrentState == PlaybackState.NOT_READY || mCurrentState == PlaybackState.ERROR) {
				return false;
			}
			mMediaPlayerLock.lock();
			if (mMediaPlayer != null) {
				mCurrentState = PlaybackState.STOPPED;
				try {
					mMediaPlayer.stop();
				} catch (Exception e) {
					mMediaPlayerLock.unlock();
					Logger.error("Could not stop playback");
					return false;
				}
				result = true;
			}
			mMediaPlayerLock.unlock();
			dispatchEvent(Event.AdSkipped);
			startEndCard();
			adDestroy(adParams.getEndTime());
		}
		return result;
	}

	@Override
	public void startAd() {

	}

	@Override
	public void startEndCard() {
		if (isEndCardAvailable()) {
			adListener.sendToUnity(adType,"onEndcardReceived");
		} else {
			Logger.info("Endcard not available");
		}
	}

	/**
	 * Stops the video player
	 */
	public boolean stop() {
		boolean result = false;
		if (isPlayableOnTexture()) {
			if (mCurrentState == PlaybackState.NOT_READY || mCurrentState == PlaybackState.ERROR) {
				return false;
			}
			mMediaPlayerLock.lock();
			if (mMediaPlayer != null) {
				mCurrentState = PlaybackState.STOPPED;
				try {
					mMediaPlayer.stop();
				} catch (Exception e) {
					mMediaPlayerLock.unlock();
					Logger.error("Could not stop playback");
					return false;
				}
				result = true;
			}
			mMediaPlayerLock.unlock();
		}
		return result;
	}

	@Override
	public void stopAd(int timeToDelayInMs) {

	}

	@Override
	public boolean unload() {
		mMediaPlayerLock.lock();
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.stop();
			} catch (Exception e) {
				// A player that cannot be stopped, as in its error state, is still released.
				Logger.error("Could not stop playback");
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
			if (mSurface != null) {
				mSurface.release();
				mSurface = null;
			}
		}
		mMediaPlayerLock.unlock();
		mCurrentState = PlaybackState.NOT_READY;
		mVideoType = VideoType.UNKNOWN;
		return true;
	}

	/**
	 * Meant to run once per rendered frame. While PLAYING it latches the newest frame, reads its
	 * transform and copies it natively into the destination texture through the FBO. With a
	 * SurfaceTexture present it returns the current state's value; otherwise it returns NOT_READY.
	 */
	public int updateVideoData() {
		if (!isPlayableOnTexture()) {
			return PlaybackState.NOT_READY.value;
		}

		int ret = PlaybackState.NOT_READY.value;
		mSurfaceTextureLock.lock();
		if (mSurfaceTexture != null) {
			if (mCurrentState == PlaybackState.PLAYING) {
				try {
					_updateTexImageFunc.invoke(mSurfaceTexture);
					float[] mtx = new float[16];
					Object[] args = { mtx };
					_getTransformMatrixFunc.invoke(mSurfaceTexture, args);
					copyTexture(mMediaTextureID, mDestTextureID, mFBO, mtx, mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
				} catch (Exception e) {
					Logger.error("Error in updateVideoData: " + e.getMessage());
					ret = PlaybackState.ERROR.value;
				}

				// The else-if chain sends at most one event per call, so thresholds crossed in the
				// same frame are reported on later frames. With a 20 s video, start fires at a
				// position such as 0.3 s, and firstQuartile fires once the position reaches 5 s.
				if (firstQuartile > getCurrentPosition() && getCurrentPosition() != 0.0f && startAd == false) {
					Logger.debug("inside VideoStart()");
					dispatchEvent(Event.AdVideoStart);
					startAd = true;

				} else if (firstQuartile <= getCurrentPosition() && firstQuart == false) {
					Logger.debug("inside firstQuartile()");
					dispatchEvent(Event.AdVideoFirstQuartile);
					firstQuart = true;

				} else if (secondQuartile <= getCurrentPosition() && secondQuart == false) {
					Logger.debug("inside SecondQuartile()");
					dispatchEvent(Event.AdVideoMidpoint);
					secondQuart = true;

				} else if (thirdQuartile <= getCurrentPosition() && thirdQuart == false) {
					Logger.debug("inside ThirdQuartile()");
					dispatchEvent(Event.AdVideoThirdQuartile);
					thirdQuart = true;
				}

			}
			ret = mCurrentState.value;
		}
		mSurfaceTextureLock.unlock();
		return ret;
	}


}
