/*
 * Drives the vs instance through its public calls against the local AdServer and checks three
 * things: the query parameters of the ad call, the messages recorded by the Unity messenger that
 * unity() returns, and the cache state read through isAdAvailable and getJson. Every test first
 * calls validatedSdk(activity), and the two validation tests then build a second instance of their
 * own. waitForUnity and waitForHits let the asynchronous request finish before anything is
 * asserted. Tests that switch test mode, caching or the SDK switch set them back at the end.
 */
package com.airpush.android.cardboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Host.clearUnity;
import static support.Host.unity;
import static support.Host.validatedSdk;
import static support.Host.waitFor;
import static support.Host.waitForHits;
import static support.Host.waitForUnity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServer;
import unnamed.AdManager;
import unnamed.DeviceInfo;
import unnamed.UnityMessenger.AdType;

/** Configuring, validating, requesting, caching and showing ads through VS. */
@RunWith(RobolectricTestRunner.class)
public class VSTest {
    private Activity activity;

    @Before
    public void setUp() {
        // AdServer.start() is called here and again inside tests, where its return value gives
        // access to the recorded hits.
        AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void adCallCarriesTheSettingsAndTheDeviceAndCachesTheOverlay() {
        VS vs = validatedSdk(activity);
        vs.getAd(AdServer.OVERLAY_PLACEMENT);

        // Only the first hit is read. The app id and key expected below come from the instance
        // validatedSdk returned, and the device values come from DeviceInfo.
        Map<String, String> params = waitForHits("/adcall.php").get(0).params();
        assertEquals("1234", params.get("appId"));
        assertEquals("test-key", params.get("APIKEY"));
        assertEquals("1", params.get("cache"));
        assertEquals("0", params.get("sdk_test"));
        String adId = DeviceInfo.getAdvertisingId();
        assertEquals(DeviceInfo.hash(adId), params.get("imei"));
        assertEquals(DeviceInfo.sha(adId), params.get("imei_sha"));
        // hash(adId) is a String, so "+ 1234 +" appends the digits as text. With request_timestamp
        // T, the hashed input is hash(adId) followed by "1234" and then T.
        assertEquals(DeviceInfo.hash(DeviceInfo.hash(adId) + 1234 + params.get("request_timestamp")), params.get("token"));
        assertEquals(activity.getPackageName(), params.get("packageName"));
        assertEquals(String.valueOf(activity.getResources().getDisplayMetrics().densityDpi), params.get("dpi"));
        // The overlay placement is cached rather than shown, so availability is checked only after
        // onAdCached.
        assertTrue(waitForUnity("onAdCached overlay"));
        assertTrue(vs.isAdAvailable());
    }

    @Test
    public void testModeUsesTheTestEndpoint() {
        VS vs = validatedSdk(activity);
        vs.setTestMode(true);
        vs.getAd(AdServer.OVERLAY_PLACEMENT);
        // Test mode changes the endpoint path and sends sdk_test as 1, where the normal call in
        // the test above sends 0.
        assertEquals("1", waitForHits("/test_adcall.php").get(0).params().get("sdk_test"));
        // Resets test mode so the flag does not carry into later calls.
        vs.setTestMode(false);
    }

    @Test
    public void failedValidationMakesLaterCallsReportAnIntegrationError() {
        // Called only for its effects; the instance under test is the new one, built with app id
        // 0.
        validatedSdk(activity);
        VS vs = new VS(activity);
        vs.setAppId(0);
        vs.init();
        assertTrue(waitForUnity("onError 100:App id is not set."));
        clearUnity();
        vs.getAd(AdServer.OVERLAY_PLACEMENT);
        // Once validation has failed, getAd and showAd each add one integration error, in that
        // order, and no ad call reaches the server.
        vs.showAd();
        assertEquals("[onError 100:Integration issue, onError 100:Integration error, check log for the details.]",
                unity().toString());
        assertTrue(AdServer.start().hits("adcall").isEmpty());

        vs.setAppId(1234);
        // Limits the manifest's requested permissions to INTERNET. The second init then gets past
        // the app id check and fails with 102 on the missing network-state permission.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .requestedPermissions = new String[] {Manifest.permission.INTERNET};
        vs.init();
        assertTrue(waitForUnity("onError 102:Permission not found in Manifest: android.permission.ACCESS_NETWORK_STATE"));
    }

    @Test
    public void requestMadeDuringValidationIsReplayedOnce() {
        validatedSdk(activity);
        VS vs = new VS(activity);
        // getAd follows init at once, before validation has reported. The request must be held and
        // sent afterwards, giving exactly one ad call rather than zero or two.
        vs.init();
        vs.getAd(AdServer.OVERLAY_PLACEMENT);
        assertTrue(waitForUnity("onAdCached overlay"));
        assertEquals(1, AdServer.start().hits("/adcall.php").size());
    }

    @Test
    public void answersWithoutAnAdAreReportedAsErrors() {
        VS vs = validatedSdk(activity);
        vs.getAd(7);
        // A placement the server has no ad for is reported as 204 and leaves nothing in the cache.
        assertTrue(waitForUnity("onError 204:No ads available"));
        assertFalse(vs.isAdAvailable());
    }

    @Test
    public void rejectedRequestIsReportedAsANetworkError() {
        VS vs = validatedSdk(activity);
        // With the app id reset to 0 after validation, getAd fails with 101 before any request is
        // sent, as the empty hit list shows.
        vs.setAppId(0);
        vs.getAd(AdServer.OVERLAY_PLACEMENT);
        assertTrue(waitForUnity("onError 101:Entered app id is invalid"));
        assertTrue(AdServer.start().hits("adcall").isEmpty());
    }

    @Test
    public void refusedRequests() {
        VS vs = validatedSdk(activity);
        // Three refusals in a row, each reached by clearing the condition behind the previous one;
        // only this first getAd reaches the server.
        vs.getAd(AdServer.OVERLAY_PLACEMENT);
        waitForUnity("onAdCached overlay");
        clearUnity();
        vs.getAd(AdServer.OVERLAY_PLACEMENT);
        // A second call right after caching is refused by the 20-second wait.
        assertEquals("[onError 100:Ad called before 20 secs, request ignored.]", unity().toString());

        // Clearing the next_ad_call preferences removes that wait, so the next refusal comes from
        // the overlay still in cache.
        activity.getSharedPreferences("next_ad_call", 0).edit().clear().commit();
        clearUnity();
        vs.getAd(AdServer.OVERLAY_PLACEMENT);
        assertEquals("[onError 205:Ad available in cache, request ignored.]", unity().toString());

        // With the cached overlay deleted and no active network, the request fails on connectivity
        // instead.
        AdManager.deleteJson(activity, AdType.overlay);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        clearUnity();
        vs.getAd(AdServer.OVERLAY_PLACEMENT);
        assertEquals("[onError 101:Internet connection not found.]", unity().toString());
        assertEquals(1, AdServer.start().hits("/adcall.php").size());
    }

    @Test
    public void disabledSdkRefusesRequestsAndStaysDisabled() {
        VS vs = validatedSdk(activity);
        // enableSDK(activity, false) turns the SDK off, and the one-argument enableSDK that
        // follows leaves it off, as the assertion shows.
        AdManager.enableSDK(activity, false);
        AdManager.enableSDK(activity);
        assertFalse(AdManager.isSDKEnabled(activity));
        vs.getAd(AdServer.OVERLAY_PLACEMENT);
        // getAd and showAd each report the disabled SDK, one message apiece.
        vs.showAd();
        assertEquals("[onError 100:SDK is disabled, please enable to receive ads., "
                + "onError 100:SDK is disabled, please enable to receive ads.]", unity().toString());
        // The two-argument form with true switches it back on.
        AdManager.enableSDK(activity, true);
        assertTrue(AdManager.isSDKEnabled(activity));
    }

    @Test
    public void expiredEntryIsDeletedThroughItsOwnStore() throws Exception {
        VS vs = validatedSdk(activity);
        File video = new File(activity.getFilesDir(), "old.mp4");
        assertTrue(video.createNewFile());
        // Stores a vast2d entry whose video path points at the empty file created above.
        vs.saveJson(AdType.vast2d, video.getPath(), "<VAST/>");
        // Setting the cache_pref time one millisecond in the past expires the entry. The
        // availability check then reports false, getJson returns null and the video file is
        // deleted.
        activity.getSharedPreferences("cache_pref", 0).edit().putLong("time", System.currentTimeMillis() - 1).commit();
        assertFalse(vs.isAdAvailable());
        assertNull(vs.getJson());
        assertFalse(video.exists());

        // An overlay entry with a null path and "{}" counts as available, so expiry leaves room
        // for new entries.
        vs.saveJson(AdType.overlay, null, "{}");
        assertTrue(vs.isAdAvailable());
    }

    @Test
    public void showAdLoadsTheCachedOverlayAndConsumesIt() {
        VS vs = validatedSdk(activity);
        vs.getAd(AdServer.OVERLAY_PLACEMENT);
        waitForUnity("onAdCached overlay");
        // Showing consumes the cached entry, so getJson is null afterwards; 640 is the width the
        // served overlay carries.
        vs.showAd();
        assertTrue(unity().contains("onAdLoaded overlay"));
        assertTrue(Overlay.isShowing());
        assertEquals(640, Overlay.getAdWidth());
        assertNull(vs.getJson());
        clearUnity();
        // A second showAd with nothing cached gives the 204 message.
        vs.showAd();
        assertEquals("[onError 204: ad available in cache, request ignored.]", unity().toString());
    }

    @Test
    public void vastAdIsDownloadedCachedAndShown() {
        VS vs = validatedSdk(activity);
        vs.getAd(AdServer.VAST_PLACEMENT);
        assertTrue(waitForUnity("onAdCached vast2d"));
        // A VAST placement reports onAdLoading before onAdCached while its video is downloaded.
        assertEquals("[onAdLoading vast2d, onAdCached vast2d]", unity().toString());
        File video = new File(vs.getJson().get("videoUrl").toString());
        // The cached videoUrl names a local copy whose length matches the file the server sends.
        assertEquals(new File("stubs/server/video.mp4").length(), video.length());

        clearUnity();
        vs.showAd();
        assertEquals("[onAdReceived vast2d]", unity().toString());
        assertNull(vs.getJson());
        // Showing clears the cached entry but leaves the video file in place; the VideoPlayer
        // tests play from that file after showAd.
        assertTrue(video.exists());
    }

    @Test
    public void vpaidAdIsAnnouncedAsVpaid() {
        VS vs = validatedSdk(activity);
        // The media file carries apiFramework="VPAID", and showAd announces this vast3d entry as
        // onAdReceivedVpaid instead of onAdReceived.
        vs.saveJson(AdType.vast3d, null, "<VAST><Ad><InLine><Creatives><Creative><Linear><MediaFiles>"
                + "<MediaFile apiFramework=\"VPAID\">https://cdn.adserver.example/media/video.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        vs.showAd();
        assertEquals("[onAdReceivedVpaid vast3d]", unity().toString());
    }

    @Test
    public void withoutCachingTheOverlayIsLoadedAtOnceAndShowAdIsRefused() {
        VS vs = validatedSdk(activity);
        // With caching off, getAd loads the overlay at once (onAdLoaded instead of onAdCached),
        // and showAd has nothing to show.
        vs.enableCaching(false);
        vs.getAd(AdServer.OVERLAY_PLACEMENT);
        assertTrue(waitForUnity("onAdLoaded overlay"));
        clearUnity();
        vs.showAd();
        assertEquals("[onError 100:Ad caching not enabled, request ignored.]", unity().toString());
        // Turns caching back on.
        vs.enableCaching(true);
    }
}
