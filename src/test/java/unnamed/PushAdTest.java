/*
 * Drives PushAd through its click-notification paths under Robolectric and checks what reaches the
 * notification manager, the broadcast list and the loopback ad server. Each test gets a fresh
 * activity and a cleared hit list, builds an ad with clickAd, adds the flags under test, and calls
 * launchNewHttpTask. It then runs the main loop through Host.waitFor until a notification or
 * broadcast appears.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Host.waitFor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServer;

/** The click notification's three forms, chosen by the ad's settings. */
@RunWith(RobolectricTestRunner.class)
public class PushAdTest {
    /**
     * The https prefix reaches the loopback AdServer once it has started, which serves each file
     * by the last path segment out of stubs/server.
     */
    private static final String MEDIA = "https://cdn.adserver.example/media/";
    private Activity activity;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // Clearing matters because the first test counts requests for /media/icon.png, and
        // downloads left over from earlier tests would raise that count.
        AdServer.start().clearHits();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private PushAd clickAd() {
        PushAd ad = new PushAd(activity, UnityMessenger.AdType.vast2d);
        ad.setTitle("Title");
        ad.setText("Text");
        ad.setClickType("w");
        ad.setClickThroughUrl("https://www.advertiser.example/landing");
        ad.setClickUrl(MEDIA + "icon.png");
        return ad;
    }

    /**
     * Waits up to about five seconds for any notification, then fails unless exactly one was
     * posted.
     */
    private Notification posted() {
        waitFor(() -> shadowOf(notifications).size() > 0);
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void plainNotificationCarriesTheDownloadedIconAndIsPostedOnce() {
        PushAd ad = clickAd();
        ad.launchNewHttpTask();
        // A second launch on the same ad must neither post another notification nor fetch the icon
        // again; posted() and the single hit below check both.
        ad.launchNewHttpTask();
        Notification notification = posted();
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification.getLargeIcon());
        assertEquals(1, AdServer.start().hits("/media/icon.png").size());
    }

    @Test
    public void withoutANetworkThePlainNotificationGoesOutWithoutImages() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the ad must still post, only without its image, even though big
        // picture is turned on.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PushAd ad = clickAd();
        ad.setBigPictureEnabled(true);
        ad.launchNewHttpTask();
        assertNull(posted().getLargeIcon());
    }

    @Test
    public void bigPictureNotificationShowsTheAdImage() {
        PushAd ad = clickAd();
        ad.setBigPictureEnabled(true);
        ad.setImageUrl(MEDIA + "endcard.png");
        ad.launchNewHttpTask();
        assertNotNull(posted().extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void iconAdAddsAHomeScreenShortcut() {
        PushAd ad = clickAd();
        ad.setIconEnabled(true);
        ad.setIconUrl(MEDIA + "icon.png");
        ad.launchNewHttpTask();
        // The shortcut goes out as a broadcast rather than a notification, so the test waits on
        // the application's broadcast list, and the last line checks that no notification was
        // posted.
        waitFor(() -> !shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
        Intent shortcut = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Title", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("https://www.advertiser.example/landing", open.getDataString());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
