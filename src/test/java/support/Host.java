package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.airpush.android.cardboard.VS;
import com.airpush.android.cardboard.WebController;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import adserver.AdServer;
import unnamed.AdManager;

/**
 * The tests' side of the host: Unity's messages as the UnityPlayer stand-in prints them, the main
 * loop, and a VS validated as a game would have it.
 */
public final class Host {
    private static final List<String> unity = new CopyOnWriteArrayList<>();

    static {
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            @Override
            public synchronized void write(int b) {
                out.write(b);
                if (b != '\n') {
                    line.append((char) b);
                } else {
                    if (line.indexOf("UnitySendMessage VirtualSkySDK ") == 0) {
                        unity.add(line.substring("UnitySendMessage VirtualSkySDK ".length()));
                    }
                    line.setLength(0);
                }
            }
        }, true));
    }

    private Host() {
    }

    /** Unity's messages so far, each "event payload", after running the main loop. */
    public static List<String> unity() {
        idle();
        return new ArrayList<>(unity);
    }

    public static void clearUnity() {
        idle();
        unity.clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main loop until done, for five seconds at most; answers done. */
    public static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        return done.getAsBoolean();
    }

    /** Waits until Unity has been sent the message. */
    public static boolean waitForUnity(String message) {
        return waitFor(() -> unity.contains(message));
    }

    /** Waits until the ad server has had a request whose path holds pathPart. */
    public static List<AdServer.Hit> waitForHits(String pathPart) {
        waitFor(() -> !AdServer.start().hits(pathPart).isEmpty());
        return AdServer.start().hits(pathPart);
    }

    /** A VS configured with caching on and validated, its messages cleared. */
    public static VS validatedSdk(Activity activity) {
        AdServer.start().clearHits();
        VS vs = new VS(activity);
        vs.setAppId(1234);
        vs.setApiKey("test-key");
        vs.setTestMode(false);
        vs.enableCaching(true);
        vs.init();
        if (!waitFor(() -> AdManager.isSDKEnabled(activity))) {
            throw new AssertionError("validation did not pass");
        }
        clearUnity();
        return vs;
    }

    /**
     * The view a WebController shows. Robolectric lays web views out at 0 x 0 and draws none, so
     * tests draw it as the device would.
     */
    public static android.webkit.WebView view(WebController controller) {
        try {
            for (String name : new String[] {"overlay", "endCardWebView"}) {
                Field field = WebController.class.getDeclaredField(name);
                field.setAccessible(true);
                if (field.get(controller) != null) {
                    return (android.webkit.WebView) field.get(controller);
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
