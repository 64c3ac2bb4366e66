/*
 * Plays the VAST ad cached through the ad call on a Unity texture under Robolectric's
 * ShadowMediaPlayer. It checks the tracking hits, the event record sent to /Vast/handle_events.php
 * and the Unity messages. The helpers chain: cacheAd fetches and shows the ad, loaded builds a
 * VideoPlayer and runs init, initPlayer, setTextureId and load before idling, and playing adds
 * play. Time moves only through idle and idleFor, and frameAfter reads the status code
 * updateVideoData returns after each step. The tests pin those codes: 3 while playing, 1 paused, 2
 * after stop, skip or close, 0 after completion and 5 after unload or deinit.
 */
package com.airpush.android.cardboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Host.clearUnity;
import static support.Host.idle;
import static support.Host.idleFor;
import static support.Host.unity;
import static support.Host.validatedSdk;
import static support.Host.waitFor;
import static support.Host.waitForHits;
import static support.Host.waitForUnity;

import android.app.Activity;
import android.app.NotificationManager;
import android.media.MediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import adserver.AdServer;
import unnamed.DeviceInfo;
import unnamed.UnityMessenger.AdType;

/** Playing the cached VAST video on a Unity texture, clicking it, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private Activity activity;
    /**
     * The cached video file, set by cacheAd or by the test itself, so that its deletion at the end
     * of the ad can be checked.
     */
    private File video;

    @Before
    public void setUp() {
        AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every media source reports 8000 ms of duration. Quartiles therefore fall at 2000, 4000
        // and 6000 ms, and getLength returns 8.0 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        clearUnity();
    }

    @Test
    public void playsOnTheTextureWithQuartileTrackingAndCompletes() {
        VideoPlayer player = playing();
        // Playback advances by 1000, 1500, 2000 and 2000 ms, reaching 1000, 2500, 4500 and 6500
        // ms. That passes the start and then 2000, 4000 and 6000 ms, so each event is sent once.
        assertEquals(3, frameAfter(player, 1000));
        frameAfter(player, 1500);
        frameAfter(player, 2000);
        frameAfter(player, 2000);
        for (String event : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile"}) {
            assertEquals(event, 1, waitForHits("/track/" + event).size());
        }
        // The quartile steps send tracking hits only, no Unity message.
        assertTrue(unity().isEmpty());

        // Another 2000 ms reaches 8500 ms, past the 8000 ms end. The test expects status 0, the
        // end card message, one complete hit, the record with campaign 42 and creative 7, and
        // deletion of the video file.
        assertEquals(0, frameAfter(player, 2000));
        assertTrue(unity().contains("onEndcardReceived vast2d"));
        Map<String, String> record = record();
        assertEquals("1", record.get("complete"));
        assertEquals("42", record.get("campaignid"));
        assertEquals("7", record.get("creativeid"));
        assertEquals(1, waitForHits("/track/complete").size());
        assertTrue(waitFor(() -> !video.exists()));
    }

    @Test
    public void clickPostsOneNotificationAndSavesTheClick() throws Exception {
        VideoPlayer player = playing();
        // Two clicks in a row give one notification and one saved click, so the second click is
        // ignored.
        player.adClicked();
        player.adClicked();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertTrue(waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty()));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Sample video ad", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());

        // The click is stored as JSON under a single key in click_data: type "w", the landing page
        // and both click beacons in order.
        Map<String, ?> saved = activity.getSharedPreferences("click_data", 0).getAll();
        assertEquals(1, saved.size());
        JSONObject click = new JSONObject(saved.values().iterator().next().toString());
        assertEquals("w", click.getString("click_type"));
        assertEquals("https://www.advertiser.example/landing", click.getString("click_through"));
        JSONArray beacons = click.getJSONArray("click_beacon");
        assertEquals(2, beacons.length());
        assertEquals("https://api.adserver.example/track/click", beacons.getString(0));
        assertEquals("https://api.adserver.example/track/customclick", beacons.getString(1));
        assertTrue(unity().contains("onAdClicked vast2d"));
        assertEquals("1", record().get("adClick"));
    }

    @Test
    public void skipAdStopsTheVideoAndRecordsTheSkip() {
        VideoPlayer player = playing();
        // The served VAST gives a skip offset of 00:00:05, read as 5 seconds.
        assertEquals(5, player.getSkipTime());
        // A skip leaves the player in status 2, like stop, then sends the skip hit, marks skip in
        // the record and hands over to the end card.
        assertTrue(player.skipAd());
        assertEquals(2, player.updateVideoData());
        assertEquals(1, waitForHits("/track/skip").size());
        assertEquals("1", record().get("skip"));
        assertTrue(unity().contains("onEndcardReceived vast2d"));
        assertTrue(waitFor(() -> !video.exists()));
    }

    @Test
    public void skipOffsetInPercentIsAShareOfTheDuration() throws Exception {
        VS vs = validatedSdk(activity);
        video = new File(activity.getFilesDir(), "video.mp4");
        assertTrue(video.createNewFile());
        // Replacing the 00:00:05 offset with 25% makes the skip time a share of the duration: 25%
        // of 8000 ms is 2000 ms, so getSkipTime returns 2.
        vs.saveJson(AdType.vast2d, video.getPath(), Files.readString(Paths.get("stubs/server/vast.xml"))
                .replace("00:00:05", "25%"));
        vs.showAd();
        assertEquals(2, loaded().getSkipTime());
    }

    @Test
    public void controlsActWhilePlayingAndRefuseBeforeTheVideoIsReady() {
        cacheAd();
        VideoPlayer player = new VideoPlayer(activity, "vast2d");
        assertTrue(player.init());
        player.initPlayer();
        player.setTextureId(9);
        // Before load, and after load until idle lets preparation finish, every control returns
        // false and both getters return -1.
        assertRefuses(player);
        assertTrue(player.load());
        assertRefuses(player);
        // idle lets the player finish preparing, after which play succeeds.
        idle();

        assertTrue(player.play(false, 0));
        assertEquals(8.0f, player.getLength(), 0);
        assertTrue(player.seekTo(2.5f));
        // The seek completes only after idle; the position then reads 2.5 seconds.
        idle();
        assertEquals(2.5f, player.getCurrentPosition(), 0.001);
        assertTrue(player.setVolume(0.5f));
        assertTrue(player.pause());
        assertEquals(1, player.updateVideoData());
        assertEquals(1, waitForHits("/track/pause").size());
        // CURRENT_POSITION resumes where the pause left off, still at 2.5 seconds, and sends
        // resume rather than a new start.
        assertTrue(player.play(false, VideoPlayer.CURRENT_POSITION));
        assertEquals(2.5f, player.getCurrentPosition(), 0.001);
        assertEquals(1, waitForHits("/track/resume").size());
        assertTrue(player.stop());
        assertEquals(2, player.updateVideoData());
    }

    @Test
    public void playerErrorIsReportedAndEndsTheAd() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(8000, 0);
            // The provider schedules an unknown error 1000 ms into playback, and idleFor(1500)
            // runs past it.
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        VideoPlayer player = playing();
        idleFor(1500);
        // The error message comes before the end card. The player is then unusable: length -1 and
        // play refused.
        assertEquals("[onError 205:Error while opening the file. Unloading the media player, onEndcardReceived vast2d]",
                unity().toString());
        assertEquals(-1f, player.getLength(), 0);
        assertFalse(player.play(false, 0));
        Map<String, String> record = record();
        assertEquals("42", record.get("campaignid"));
        // The record is still sent with the campaign but without complete, and the video file is
        // deleted.
        assertFalse(record.containsKey("complete"));
        assertTrue(waitFor(() -> !video.exists()));
    }

    @Test
    public void withoutACachedAdOfItsTypeThePlayerReportsIt() {
        // Building the player with no cached ad reports the error at once.
        new VideoPlayer(activity, "vast2d");
        assertEquals("[onError 205:Video data not available in cache.]", unity().toString());
        cacheAd();
        // A cached vast2d ad does not serve a vast3d player. The list holds only this error
        // because cacheAd cleared the earlier messages.
        new VideoPlayer(activity, "vast3d");
        assertEquals("[onError 205:Video data not available in cache.]", unity().toString());
    }

    @Test
    public void closeSendsTheCloseTrackingAndAdCloseTheRecordWithTheHeatMap() throws Exception {
        VideoPlayer player = playing();
        // close ends playback with status 2 and sends the close hit. The record with close and the
        // heat map is sent only when adClose follows.
        assertTrue(player.close());
        assertEquals(2, player.updateVideoData());
        assertEquals(1, waitForHits("/track/close").size());
        // One setHeatMap call gives a heatmap array of one object whose y is the third argument.
        player.setHeatMap("1", "0.5", "0.25");
        player.adClose();
        Map<String, String> record = record();
        assertEquals("1", record.get("close"));
        JSONArray heatMap = new JSONArray(record.get("heatmap"));
        assertEquals(1, heatMap.length());
        assertEquals("0.25", heatMap.getJSONObject(0).getString("y"));
        assertTrue(waitFor(() -> !video.exists()));
    }

    @Test
    public void unloadAllowsAnotherLoadAndDeinitLeavesTheGettersAtMinusOne() {
        VideoPlayer player = playing();
        // A load while a video is already loaded is refused; unload frees the player so the next
        // load succeeds.
        assertFalse(player.load());
        assertTrue(player.unload());
        assertEquals(-1f, player.getCurrentPosition(), 0);
        assertEquals(5, player.updateVideoData());
        assertTrue(player.load());
        idle();
        assertTrue(player.play(false, 0));
        assertEquals(3, frameAfter(player, 500));
        // deinit sets length, width and height to -1 and the status to 5, the same status as after
        // unload.
        assertTrue(player.deinit());
        assertEquals(-1f, player.getLength(), 0);
        assertEquals(-1, player.getVideoWidth());
        assertEquals(-1, player.getVideoHeight());
        assertEquals(5, player.updateVideoData());
    }

    @Test
    public void aMissingVideoFailsTheLoadAndLeavesTheNextOneFree() throws Exception {
        cacheAd();
        // The provider returns no media info once the file is gone, so load fails on a missing
        // video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> video.exists() ? new ShadowMediaPlayer.MediaInfo(8000, 0) : null);
        VideoPlayer player = new VideoPlayer(activity, "vast2d");
        assertTrue(player.init());
        player.initPlayer();
        assertTrue(video.delete());
        // The failed load does not block the player: once the file is recreated, the same player
        // loads.
        assertFalse(player.load());
        assertTrue(video.createNewFile());
        assertTrue(player.load());
    }

    @Test
    public void testModeSendsNoTrackingNorRecord() throws Exception {
        cacheAd();
        // Test mode is switched on before the player is built, and finally resets it even when an
        // assertion fails.
        DeviceInfo.setTestMode(true);
        try {
            VideoPlayer player = loaded();
            assertTrue(player.play(false, 0));
            for (long ms : new long[] {1000, 1500, 2000, 2000}) {
                // The four steps plus the 3000 ms after pause and resume run past the 8000 ms end,
                // so the end card appears and the file is deleted.
                frameAfter(player, ms);
            }
            player.pause();
            player.play(false, VideoPlayer.CURRENT_POSITION);
            idleFor(3000);
            assertTrue(unity().contains("onEndcardReceived vast2d"));
            assertTrue(waitFor(() -> !video.exists()));
            // Waits briefly so that any request sent late has reached the server before the empty
            // hit list is compared.
            Thread.sleep(300);
            assertEquals("[]", AdServer.start().hits().toString());
        } finally {
            DeviceInfo.setTestMode(false);
        }
    }

    /** Caches the VAST ad through the ad call and shows it, as the game does; clears what that sent. */
    private void cacheAd() {
        VS vs = validatedSdk(activity);
        vs.getAd(AdServer.VAST_PLACEMENT);
        assertTrue(waitForUnity("onAdCached vast2d"));
        // The path is read from the cached entry before showAd consumes it.
        video = new File(vs.getJson().get("videoUrl").toString());
        vs.showAd();
        assertTrue(unity().contains("onAdReceived vast2d"));
        clearUnity();
        AdServer.start().clearHits();
    }

    private VideoPlayer loaded() {
        VideoPlayer player = new VideoPlayer(activity, "vast2d");
        assertTrue(player.init());
        player.initPlayer();
        player.setTextureId(9);
        assertTrue(player.load());
        // idle completes preparation so play can succeed, and clearUnity drops the messages
        // produced while loading.
        idle();
        clearUnity();
        return player;
    }

    private VideoPlayer playing() {
        cacheAd();
        VideoPlayer player = loaded();
        assertTrue(player.play(false, 0));
        return player;
    }

    private static int frameAfter(VideoPlayer player, long millis) {
        // Lets the given milliseconds pass with idleFor, then returns the status code.
        idleFor(millis);
        return player.updateVideoData();
    }

    private static Map<String, String> record() {
        // The first event record sent; tests call it once the ad has ended.
        return waitForHits("/Vast/handle_events.php").get(0).params();
    }

    private static void assertRefuses(VideoPlayer player) {
        // Used while the video is not yet prepared: every control must return false and both
        // getters -1.
        assertFalse(player.play(false, 0));
        assertFalse(player.pause());
        assertFalse(player.seekTo(1));
        assertFalse(player.setVolume(1));
        assertFalse(player.stop());
        assertEquals(-1f, player.getLength(), 0);
        assertEquals(-1f, player.getCurrentPosition(), 0);
    }
}
