/*
 * Drives WebController for the two kinds of ad drawn to a Unity texture: the cached overlay, and
 * the end card that follows a VAST video. The controller helper sets an activity, a 1280x720
 * screen, a texture and the window size before load, and view reaches the resulting WebView.
 * Clicks are checked through the posted notification and the JSON saved in click_data under the
 * key that notification carries. Closes and end-card events are checked through the record sent to
 * /Vast/handle_events.php. clickData and record each consume what they read, so the next call sees
 * only new data.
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
import static support.Host.view;
import static support.Host.waitForHits;
import static support.Host.waitForUnity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServer;
import unnamed.UnityMessenger;

/** Overlay ads and VAST end cards drawn on a Unity texture through WebController. */
@RunWith(RobolectricTestRunner.class)
public class WebControllerTest {
    /**
     * Landing page of the served overlay; an image creative is also expected to link to it.
     */
    private static final String LANDING = "https://www.advertiser.example/landing";
    private Activity activity;
    private VS vs;

    @Before
    public void setUp() {
        AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every test starts from a validated instance.
        vs = validatedSdk(activity);
    }

    @Test
    public void overlayIsLoadedDrawnClickedAndClosed() throws Exception {
        vs.getAd(AdServer.OVERLAY_PLACEMENT);
        waitForUnity("onAdCached overlay");
        vs.showAd();
        WebController controller = controller("overlay");
        // The overlay view is a SurfaceWebView, whose frameDrawn flag and surface field the tests
        // read directly.
        SurfaceWebView overlay = (SurfaceWebView) view(controller);
        assertEquals("https://cdn.adserver.example/media/overlay.html", shadowOf(overlay).getLastLoadedUrl());
        // Drawing twice, as draw does, sets frameDrawn, and UpdateVideoTexture then resets it.
        draw(overlay);
        assertTrue(overlay.frameDrawn);
        controller.UpdateVideoTexture();
        assertFalse(overlay.frameDrawn);

        // A touch at 100,100 becomes a notification plus saved click data with type "w", the
        // landing page and the overlay click beacon.
        JSONObject click = click(controller);
        assertEquals("w", click.getString("click_type"));
        assertEquals(LANDING, click.getString("click_through"));
        assertEquals("https://api.adserver.example/track/overlay_click", click.getJSONArray("click_beacon").getString(0));
        assertTrue(unity().contains("onAdClicked overlay"));

        // The hot spot set before closing goes into the record as {"x":"10","y":"20"}, together
        // with close and the campaign.
        controller.setHotSpot("10", "20");
        controller.closeAd();
        Map<String, String> record = waitForHits("/Vast/handle_events.php").get(0).params();
        assertEquals("{\"x\":\"10\",\"y\":\"20\"}", record.get("hotspot"));
        assertEquals("1", record.get("close"));
        assertEquals("42", record.get("campaignid"));
        assertTrue(unity().contains("onAdClosed overlay"));
        assertFalse(Overlay.isShowing());
    }

    @Test
    public void overlayClickActsByAdType() throws Exception {
        // adtype DCC gives a "cc" click holding the number, and DCM gives a "cm" click holding the
        // SMS text and the number.
        JSONObject dial = click(overlay("adtype", "DCC"));
        assertEquals("cc", dial.getString("click_type"));
        assertEquals("5551234", dial.getString("number"));

        JSONObject sms = click(overlay("adtype", "DCM"));
        assertEquals("cm", sms.getString("click_type"));
        assertEquals("Hello", sms.getString("sms"));
        assertEquals("5551234", sms.getString("number"));
    }

    @Test
    public void overlayShowsMarkupOrAnImageWithItsLinkAndReportsAMissingCreative() throws Exception {
        JSONObject ad = overlayJson();
        // creative_type 1 loads the creative string as markup, unchanged.
        ad.put("creative_type", 1).put("creative", "<html><body>Race now</body></html>");
        assertEquals("<html><body>Race now</body></html>", loadedData(load(ad)));

        // creative_type 2 treats the creative as an image URL and wraps it in an img tag inside a
        // link to the landing page.
        ad.put("creative_type", 2).put("creative", "https://cdn.adserver.example/media/icon.png");
        String html = loadedData(load(ad));
        assertTrue(html, html.contains("<a href='" + LANDING + "'>"));
        assertTrue(html, html.contains("<img src='https://cdn.adserver.example/media/icon.png'"));

        clearUnity();
        // An empty creative produces the missing-creative error.
        load(ad.put("creative", ""));
        assertTrue(unity().contains("onError 205:Overlay creative is missing"));
    }

    @Test
    public void endCardIsLoadedCountedAndActsOnTheMraidBridge() throws Exception {
        WebController controller = endCard();
        assertEquals(320, controller.getM_iWidth());
        assertEquals(470, controller.getM_iHeight());
        WebView view = view(controller);
        String url = "https://cdn.adserver.example/media/endcard.html";
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // The page load is finished by hand through the WebViewClient, which sends the
        // endcard_view hit and onEndcardLoaded.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        assertEquals(1, waitForHits("/track/endcard_view").size());
        assertTrue(unity().contains("onEndcardLoaded vast2d"));

        // The page reaches the controller through the JavaScript interface registered as "mraid".
        // Its open, showDialer, sendSms and close methods are called directly.
        EndCardWebView.MraidBridge mraid = (EndCardWebView.MraidBridge) shadowOf(view).getJavascriptInterface("mraid");
        mraid.open("https://www.advertiser.example/offer");
        JSONObject click = clickData();
        assertEquals("w", click.getString("click_type"));
        assertEquals("https://www.advertiser.example/offer", click.getString("click_through"));
        assertEquals("https://api.adserver.example/track/endcard_click", click.getJSONArray("click_beacon").getString(0));
        // An open through the bridge gives a "w" click with the given URL and the end card beacon,
        // and marks endCardAdClick in the record.
        assertEquals("1", record().get("endCardAdClick"));
        assertTrue(unity().contains("onAdClicked vast2d"));

        mraid.showDialer("5550001");
        click = clickData();
        assertEquals("cc", click.getString("click_type"));
        assertEquals("5550001", click.getString("number"));
        // Called only to consume the dial's record, so that the next call reads the one for the
        // SMS.
        record();
        mraid.sendSms("5550002", "Hi");
        click = clickData();
        assertEquals("cm", click.getString("click_type"));
        assertEquals("Hi", click.getString("sms"));
        // Consumes the SMS record so the close record is read alone.
        record();

        mraid.close();
        assertEquals("1", record().get("endcardClose"));
    }

    @Test
    public void endCardDialsWithIconClickOn() throws Exception {
        File video = new File(activity.getFilesDir(), "video.mp4");
        assertTrue(video.createNewFile());
        vs.saveJson(UnityMessenger.AdType.vast2d, video.getPath(), new String(Files.readAllBytes(Paths.get("stubs/server/vast.xml")), "UTF-8")
                .replace("<IconClick>0", "<IconClick>1"));
        vs.showAd();
        // As in endCard, a VideoPlayer for vast2d is built before the controller.
        new VideoPlayer(activity, "vast2d");
        WebView view = view(controller("vast2d"));
        ((EndCardWebView.MraidBridge) shadowOf(view).getJavascriptInterface("mraid")).showDialer("5550001");
        assertEquals("cc", clickData().getString("click_type"));
    }

    @Test
    public void endCardTouchWithoutAClickReportsAnErrorAfterThreeSeconds() throws Exception {
        WebController controller = endCard();
        clearUnity();
        // A touch with no click behind it sends no record at once. An endcardError record and the
        // 205 error follow later.
        controller.adClicked(10, 10);
        assertTrue(AdServer.start().hits("/Vast/handle_events.php").isEmpty());
        assertEquals("1", record().get("endcardError"));
        assertTrue(waitForUnity("onError 205:Error in endcard loading"));
    }

    @Test
    public void viewIsShownPlacedReleasedAndDestroyed() throws Exception {
        WebController controller = overlay("width", 640);
        SurfaceWebView overlay = (SurfaceWebView) view(controller);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // rightMargin is the screen width minus the overlay width: 1280 - 640 = 640.
        assertEquals(1280 - 640, ((ViewGroup.MarginLayoutParams) overlay.getLayoutParams()).rightMargin);
        controller.SetVisible(false);
        assertEquals(View.GONE, overlay.getVisibility());

        // UnLoad releases the surface but leaves the view in place.
        controller.UnLoad();
        assertNull(overlay.surface);

        // After Destroy and closeAd the controller no longer holds the view, the view has no
        // parent, and Load returns false.
        controller.Destroy();
        controller.closeAd();
        assertNull(view(controller));
        assertNull(overlay.getParent());
        assertFalse(controller.Load());
    }

    private WebController controller(String adType) {
        // The 1280 screen width set here is the value viewIsShownPlacedReleasedAndDestroyed
        // subtracts from.
        WebController controller = new WebController(adType);
        controller.SetUnityActivity(activity);
        controller.SetScreenSize(1280, 720);
        controller.SetUnityTexture(7);
        controller.SetWindowSize();
        assertTrue(controller.load());
        return controller;
    }

    private WebController endCard() {
        // Fetches and shows a VAST ad and builds a VideoPlayer for it before the vast2d controller
        // is made.
        vs.getAd(AdServer.VAST_PLACEMENT);
        waitForUnity("onAdCached vast2d");
        vs.showAd();
        new VideoPlayer(activity, "vast2d");
        return controller("vast2d");
    }

    private static JSONObject overlayJson() throws Exception {
        // Reads the overlay answer file so tests can change single fields before loading.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/overlay.json")), "UTF-8"));
    }

    private WebController overlay(String field, Object value) throws Exception {
        return load(overlayJson().put(field, value));
    }

    private WebController load(JSONObject ad) {
        // Loads the edited JSON straight into Overlay without an ad call, then builds the overlay
        // controller.
        Overlay.loadAd(activity, ad, new UnityMessenger(activity));
        return controller("overlay");
    }

    private static String loadedData(WebController controller) {
        // The markup the controller passed to loadDataWithBaseURL, used for creatives given as
        // markup or as an image.
        return shadowOf(view(controller)).getLastLoadDataWithBaseURL().data;
    }

    /** The device draws the view twice, a frame's time apart. */
    private static void draw(WebView view) throws InterruptedException {
        Canvas canvas = new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // 40 ms is one frame at 25 frames per second.
        Thread.sleep(40);
        view.draw(canvas);
    }

    private JSONObject click(WebController controller) throws Exception {
        clearUnity();
        // Messages are cleared first so the wait below matches the notification for this click
        // only.
        controller.adClicked(100, 100);
        assertTrue(waitForUnity("onNotificationDelivered overlay"));
        return clickData();
    }

    /** The click data saved for the one notification posted, whose tap starts NotifyService with its key. */
    private JSONObject clickData() throws Exception {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        // cancelAll empties the notification list, so the next call again finds exactly one new
        // notification.
        manager.cancelAll();
        // The content intent's action is the key the click JSON is stored under in click_data.
        String key = shadowOf(posted.get(0).contentIntent).getSavedIntent().getAction();
        return new JSONObject(activity.getSharedPreferences("click_data", 0).getString(key, null));
    }

    /** The next event record; the hits are cleared after it. */
    private static Map<String, String> record() {
        List<AdServer.Hit> hits = waitForHits("/Vast/handle_events.php");
        // Exactly one record is expected each time; clearing the hits afterwards makes the next
        // record() wait for a new one.
        assertEquals(1, hits.size());
        AdServer.start().clearHits();
        return hits.get(0).params();
    }
}
