/*
 * Drives the SDK as a game would, inside Robolectric. It validates first without and then with an
 * app id, shows an overlay ad through WebController, and after a wall-clock pause shows a VAST ad
 * through VideoPlayer and then its end card. Work lands on the main looper, so each SDK call is
 * followed by idle or waitFor, which poll a condition while running queued main-thread tasks.
 * showFrames makes the web views draw so their pages reach the texture. tapNotification finds the
 * notification an ad click posted and replays it into NotifyService.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.airpush.android.cardboard.NotifyService;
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
import unnamed.VastAdLoader;

/**
 * The start: plays Unity's part, calling the library as a game does, with Robolectric as the
 * Android host. Unity's side of the answers is printed by the UnityPlayer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Set once at the start of the test; the helpers use it for the window, the notification
     * service and the application.
     */
    private Activity activity;

    @Test
    public void playsAnOverlayAdAndAVastAd() throws Exception {
        AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The device's part: its MediaPlayer plays the files it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;

        System.out.println("== Validation without an app id fails");
        VS vs = new VS(activity);
        vs.setApiKey("example-api-key");
        vs.enableCaching(true);
        vs.init();
        // The predicate is always false, so this runs all 20 rounds, about one second of 50 ms
        // sleeps with the looper idled between, before getAd is tried on the unvalidated SDK.
        waitFor(() -> false, 20);
        vs.getAd(AdServer.OVERLAY_PLACEMENT);
        idle();

        System.out.println("== Configure and validate");
        vs.setAppId(1234);
        vs.init();
        // Polls for up to 200 rounds, about ten seconds, until validation with the app id has
        // enabled the SDK.
        waitFor(() -> AdManager.isSDKEnabled(activity));

        System.out.println("== Overlay ad");
        vs.getAd(AdServer.OVERLAY_PLACEMENT);
        waitFor(vs::isAdAvailable);
        vs.showAd();
        idle();
        // The same call order is used for the end card below: activity, screen size, texture id,
        // window size, then load.
        WebController overlay = new WebController("overlay");
        overlay.SetUnityActivity(activity);
        overlay.SetScreenSize(screenWidth, screenHeight);
        overlay.SetUnityTexture(7);
        overlay.SetWindowSize();
        overlay.load();
        showFrames(overlay);
        overlay.setHotSpot("0.5", "0.25");
        overlay.adClicked(100, 100);
        // The click above posts a notification; tapNotification waits for it and replays it.
        tapNotification("overlay");
        overlay.closeAd();
        // Ten rounds, about half a second, let the close work through the main looper before the
        // controller is unloaded and destroyed.
        waitFor(() -> false, 10);
        overlay.UnLoad();
        overlay.Destroy();

        System.out.println("== VAST ad (after the 20 s ad-call throttle)");
        // A real sleep on the wall clock, 500 ms past the 20 s named in the heading.
        Thread.sleep(20500);
        vs.getAd(AdServer.VAST_PLACEMENT);
        // Besides an ad being available, waits until no earlier VAST ad still reports itself
        // showing.
        waitFor(() -> vs.isAdAvailable() && !VastAdLoader.isShowing());
        vs.showAd();
        idle();
        VideoPlayer player = new VideoPlayer(activity, "vast2d");
        player.init();
        player.initPlayer();
        player.setTextureId(9);
        player.load();
        idle();
        player.play(false, 0);
        // Four 1500 ms steps move the looper clock 6000 ms into the 8000 ms file, with
        // updateVideoData after each; the 3000 ms idle after the click takes it to 9000 ms, past
        // the end.
        for (int i = 0; i < 4; i++) {
            idleFor(1500);
            player.updateVideoData();
        }
        player.adClicked();
        tapNotification("vast2d");
        idleFor(3000);

        System.out.println("== End card");
        WebController endCard = new WebController("vast2d");
        endCard.SetUnityActivity(activity);
        endCard.SetScreenSize(screenWidth, screenHeight);
        endCard.SetUnityTexture(11);
        endCard.SetWindowSize();
        endCard.load();
        showFrames(endCard);
        endCard.closeAd();
        waitFor(() -> false, 10);
        endCard.UnLoad();
        endCard.Destroy();
        player.deinit();
        idle();
    }

    /** Unity's frame loop; the device draws the window between frames. */
    private void showFrames(WebController controller) throws InterruptedException {
        // Each frame draws every WebView onto a 1 x 1 bitmap so onDraw runs, then sleeps 40 ms,
        // longer than SurfaceWebView's 33 ms gap, so the next pass can copy a frame before
        // UpdateVideoTexture.
        for (int i = 0; i < 3; i++) {
            drawWebViews(activity.getWindow().getDecorView(), new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            Thread.sleep(40);
            idle();
            controller.UpdateVideoTexture();
        }
    }

    /** The device's part: Robolectric lays web views out at 0 x 0 and draws none. */
    private static void drawWebViews(View view, Canvas canvas) {
        // Depth first: a WebView is drawn and not searched further, any other ViewGroup is walked
        // child by child, and other views are skipped.
        if (view instanceof WebView) {
            view.draw(canvas);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawWebViews(((ViewGroup) view).getChildAt(i), canvas);
            }
        }
    }

    /** The player taps the ad's notification, and Android starts NotifyService with it. */
    private void tapNotification(String adType) throws InterruptedException {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-slot array because the lambda can only capture effectively final locals; if
        // several notifications match, the last one found wins.
        Intent[] tap = new Intent[1];
        waitFor(() -> {
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
                // Matches any action that begins with the ad type followed by "id", such as
                // "overlayid" for adType "overlay".
                if (intent.getAction().startsWith(adType + "id")) {
                    tap[0] = intent;
                }
            }
            return tap[0] != null;
        });
        // Creates the service and delivers the tapped intent once, with flags 0 and start id 1.
        Robolectric.buildService(NotifyService.class, tap[0]).create().startCommand(0, 1);
        // Reads the intent of the activity the service started for the click.
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        System.out.println("Android starts: " + opened.getAction() + " " + opened.getData());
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
        // The condition is checked before each round, so a condition that is already true ends the
        // wait at once.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        // One last idle always runs, so tasks queued by the final check still run, even when done
        // was true from the start.
        idle();
    }
}
