import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.airpush.android.cardboard.VS;
import com.airpush.android.cardboard.VideoPlayer;
import com.airpush.android.cardboard.WebController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import adserver.AdServer;
import unnamed.AdManager;

/**
 * The start: plays Unity's part, calling the library as a game does, with Robolectric as the
 * Android host. Unity's side of the answers is printed by the UnityPlayer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void playsAnOverlayAdAndAVastAd() throws Exception {
        AdServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The device's part: Robolectric's MediaPlayer plays any file it is told about.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));

        System.out.println("== Configure and validate");
        VS vs = new VS(activity);
        vs.setAppId(1234);
        vs.setApiKey("example-api-key");
        vs.enableCaching(true);
        vs.init();
        waitFor(() -> AdManager.isSDKEnabled(activity));

        System.out.println("== Overlay ad");
        vs.getAd(AdServer.OVERLAY_PLACEMENT);
        waitFor(vs::isAdAvailable);
        vs.showAd();
        idle();
        WebController overlay = new WebController("overlay");
        overlay.SetUnityActivity(activity);
        overlay.SetScreenSize(1920, 1080);
        overlay.SetUnityTexture(7);
        overlay.SetWindowSize();
        overlay.load();
        for (int i = 0; i < 3; i++) {
            idleFor(100);
            overlay.UpdateVideoTexture();
        }
        overlay.setHotSpot("0.5", "0.25");
        overlay.adClicked(100, 100);
        waitFor(() -> false, 10);
        overlay.closeAd();
        waitFor(() -> false, 10);

        System.out.println("== VAST ad (after the 20 s ad-call throttle)");
        Thread.sleep(20500);
        vs.getAd(AdServer.VAST_PLACEMENT);
        waitFor(vs::isAdAvailable);
        vs.showAd();
        idle();
        VideoPlayer player = new VideoPlayer(activity, "vast2d");
        player.init();
        player.initPlayer();
        player.setTextureId(9);
        player.load();
        idle();
        player.play(false, 0);
        for (int i = 0; i < 4; i++) {
            idleFor(1500);
            player.updateVideoData();
        }
        player.adClicked();
        waitFor(() -> false, 10);
        idleFor(3000);

        System.out.println("== End card");
        WebController endCard = new WebController("vast2d");
        endCard.SetUnityActivity(activity);
        endCard.SetScreenSize(1920, 1080);
        endCard.SetUnityTexture(11);
        endCard.SetWindowSize();
        endCard.load();
        idleFor(100);
        endCard.closeAd();
        waitFor(() -> false, 10);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main loop, as Android would, until done or about ten seconds. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, 200);
    }

    private static void waitFor(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
    }
}
