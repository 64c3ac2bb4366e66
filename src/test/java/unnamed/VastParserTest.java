/*
 * Exercises VastParser on the sample answer stubs/server/vast.xml, on a minimal document and on
 * edited copies, then VastAdLoader's failure paths and VideoAdData's cache check. Parser tests
 * call the constructor directly. Loader tests start a VastAdLoader and wait on the main loop until
 * VastAdLoader.isShowing() turns false. They then compare Host.unity() with an exact list of
 * messages, so setUp clears earlier messages. Starting AdServer first lets the sample's https
 * media URLs resolve.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static support.Host.clearUnity;
import static support.Host.unity;
import static support.Host.waitFor;

import android.app.Activity;

import com.airpush.android.cardboard.VS;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServer;
import unnamed.UnityMessenger.AdType;

/** Parsing a VAST answer, caching it through VastAdLoader, and what VideoAdData reads of it. */
@RunWith(RobolectricTestRunner.class)
public class VastParserTest {
    /**
     * Only a VPAID media file and no extension block, so every setting read from the extension
     * falls back to its default.
     */
    private static final String MINIMAL = "<VAST><Ad><InLine><Creatives><Creative><Linear><MediaFiles>"
            + "<MediaFile apiFramework=\"VPAID\">https://cdn.adserver.example/media/video.mp4</MediaFile>"
            + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    private Activity activity;
    private String sample;

    @Before
    public void setUp() throws Exception {
        AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Relative to the working directory, the same folder AdServer serves answers from when
        // adserver.dir is unset.
        sample = Files.readString(Paths.get("stubs/server/vast.xml"));
        clearUnity();
    }

    @Test
    public void sampleGivesWhatThePlayerAndTheEndCardRead() throws Exception {
        VastParser vast = new VastParser(sample);
        assertEquals("Sample video ad", vast.getTitle());
        assertEquals("Watch the sample advertiser's video.", vast.getText());
        // Each impression is a map from element name to URL; the sample has exactly one.
        assertEquals("[{Impression=https://api.adserver.example/track/impression}]", vast.getImpressions().toString());
        assertEquals("https://cdn.adserver.example/media/video.mp4", vast.getMediaFileUrl());
        assertFalse(vast.isVpaid());
        assertEquals(AdType.vast2d, vast.getAdType());

        VastParser.Creative video = (VastParser.Creative) vast.getCreatives().get("video");
        assertEquals("00:00:05", video.getSkipTime());
        // Tracking URLs are grouped by event name into sets; the sample defines twelve events.
        assertEquals(12, video.getTrackingEvents().size());
        assertEquals(Set.of("https://api.adserver.example/track/creativeView"), video.getTrackingEvents().get("creativeView"));
        assertEquals(Set.of("https://api.adserver.example/track/thirdQuartile"), video.getTrackingEvents().get("thirdQuartile"));
        assertEquals("https://www.advertiser.example/landing", video.getClickThroughUrl());
        assertEquals("[{ClickTracking=https://api.adserver.example/track/click}]", video.getClickTrackings().toString());
        assertEquals("[{CustomClick=https://api.adserver.example/track/customclick}]", video.getCustomClicks().toString());
        assertTrue(video.shouldDelete());

        VastParser.AdParams params = video.getAdParams();
        assertEquals("https://cdn.adserver.example/media/icon.png", params.getClickUrl());
        assertEquals("https://cdn.adserver.example/media/endcard.png", params.getImageUrl());
        assertEquals("https://cdn.adserver.example/media/icon.png", params.getIconUrl());
        assertFalse(params.isBigPictureEnabled() || params.isIconEnabled() || params.isIconClick());
        // The event URL is expected still percent-encoded, so the parser must pass it through
        // undecoded.
        assertEquals("campaignid%3D42%26creativeid%3D7", params.getEventUrl());
        assertEquals(1, params.getEndcardType());
        assertEquals(0, params.getContentType());
        assertTrue(params.isSdkRedirect());
        assertEquals("https://api.adserver.example/redirect.php?campaignid=42", params.getRedirectApiUrl());
        assertEquals(5, params.getCloseDelay());

        // The end card lives in XmlParser's element map, reached by casting the VastParser.
        XmlParser.EndCard endCard = (XmlParser.EndCard) ((XmlParser) vast).getElements().get("endcard");
        assertEquals("https://cdn.adserver.example/media/endcard.html", endCard.getUrl());
        // With content type 0 the end card's content is just its URL; the 3d test shows type 1
        // builds HTML instead.
        assertEquals(endCard.getUrl(), endCard.getContent());
        assertEquals("https://cdn.adserver.example/media/endcard.png", endCard.getImageUrl());
        assertEquals("https://www.advertiser.example/landing", endCard.getClickUrl());
        assertEquals("Visit the advertiser", endCard.getAltText());
        assertEquals(Set.of("https://api.adserver.example/track/endcard_click"), endCard.getClickBeacons());
        assertEquals(Set.of("https://api.adserver.example/track/endcard_view"), endCard.getImpressions());
    }

    @Test
    public void withoutTheExtensionEverySettingKeepsItsDefault() throws Exception {
        VastParser vast = new VastParser(MINIMAL);
        assertTrue(vast.isVpaid());
        assertEquals(AdType.vast2d, vast.getAdType());
        assertNull(vast.getElements().get("endcard"));
        VastParser.Creative video = (VastParser.Creative) vast.getCreatives().get("video");
        assertNull(video.getSkipTime());
        assertFalse(video.isSkippable());
        assertTrue(video.shouldDelete());
        VastParser.AdParams params = video.getAdParams();
        assertNull(params.getEventUrl());
        // The four numeric settings are checked together through their sum, expected to be 0.
        assertEquals(0, params.getEndcardType() + params.getEndTime() + params.getCloseTime() + params.getCloseDelay());
        assertFalse(params.isSdkRedirect() || params.isBigPicture());
    }

    @Test
    public void extensionSwitchesToMarkup3dAndKeepingTheVideo() throws Exception {
        // Each replace depends on the sample's exact text; if the file is reformatted, a replace
        // changes nothing and the assertions below fail.
        VastParser vast = new VastParser(sample.replace("<ContentType>0", "<ContentType>1")
                .replace("<Mode>2d", "<Mode>3d").replace("<KeepVideo>0", "<KeepVideo>1"));
        assertEquals(AdType.vast3d, vast.getAdType());
        assertFalse(((VastParser.Creative) vast.getCreatives().get("video")).shouldDelete());
        String content = ((XmlParser.EndCard) vast.getElements().get("endcard")).getContent();
        assertTrue(content, content.startsWith("<html><body") && content.contains("endcard.png"));
    }

    @Test
    public void malformedXmlOrMissingMediaFileOrBadNumberFails() {
        // Renaming one closing tag makes the XML malformed; (?s) lets the regex remove a
        // MediaFiles block that spans lines; a word in CloseDelay must fail number parsing.
        assertThrows(Exception.class, () -> new VastParser(sample.replace("</AdTitle>", "</Title>")));
        assertThrows(Exception.class, () -> new VastParser(sample.replaceAll("(?s)<MediaFiles>.*</MediaFiles>", "")));
        assertThrows(Exception.class, () -> new VastParser(sample.replace("<CloseDelay>5", "<CloseDelay>five")));
    }

    @Test
    public void unparsableAnswerIsReportedAndNothingCached() {
        VS vs = new VS(activity);
        // Truncated XML must fail before loading starts: the only expected message is error 205,
        // with no onAdLoading, and nothing saved to the VS.
        new VastAdLoader(activity, vs, new UnityMessenger(activity)).start("<VAST><Ad>", System.currentTimeMillis(), true);
        assertTrue(waitFor(() -> !VastAdLoader.isShowing()));
        assertEquals("[onError 205:Invalid ad received.]", unity().toString());
        assertNull(vs.getJson());
    }

    @Test
    public void failedVideoDownloadIsReportedAndNothingCached() throws Exception {
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening
        // there, so the video download is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        VS vs = new VS(activity);
        new VastAdLoader(activity, vs, new UnityMessenger(activity)).start(
                sample.replace("https://cdn.adserver.example/media/video.mp4", "http://localhost:" + closedPort + "/video.mp4"),
                System.currentTimeMillis(), true);
        assertTrue(waitFor(() -> !VastAdLoader.isShowing()));
        assertEquals("[onAdLoading vast2d, onError 101:Video download failed.]", unity().toString());
        assertNull(vs.getJson());
        // A failed download must leave no vast_ file behind in the app's files folder.
        assertEquals(List.of(), List.of(activity.getFilesDir().list((dir, name) -> name.startsWith("vast_"))));
    }

    @Test
    public void shownAdIsCachedOnlyUnexpiredOfItsTypeWithItsFile() throws Exception {
        File video = new File(activity.getFilesDir(), "video.mp4");
        assertTrue(video.createNewFile());
        // Saving the sample with a real video file path and loading VastCache makes a cached ad
        // that counts only for vast2d.
        new VS(activity).saveJson(AdType.vast2d, video.getPath(), sample);
        new VastCache(activity, AdType.vast2d).load();
        assertTrue(new VideoAdData(activity, AdType.vast2d).isCached());
        assertFalse(new VideoAdData(activity, AdType.vast3d).isCached());

        // An expiry time one millisecond in the past makes the cached ad count as expired; one
        // minute ahead makes it valid again.
        activity.getSharedPreferences(VastCache.SHOWN_STORE, 0).edit()
                .putLong(AdManager.EXPIRY_TIME, System.currentTimeMillis() - 1).commit();
        assertFalse(new VideoAdData(activity, AdType.vast2d).isCached());
        activity.getSharedPreferences(VastCache.SHOWN_STORE, 0).edit()
                .putLong(AdManager.EXPIRY_TIME, System.currentTimeMillis() + 60000).commit();
        assertTrue(new VideoAdData(activity, AdType.vast2d).isCached());
        // Once the video file is gone the ad no longer counts as cached, even while unexpired.
        assertTrue(video.delete());
        assertFalse(new VideoAdData(activity, AdType.vast2d).isCached());
    }
}
