/*
 * Drives NotifyService under Robolectric. notify has PushAd post a real click notification whose
 * beacons point at the local AdServer. send replays one of that notification's pending intents by
 * starting the service with its saved intent. Each test then checks the activity the service
 * started, the beacon hits on the server and the "click_data" preferences. The click types used
 * are "w", which opens a URL, "cc", which dials, and "cm", which writes an SMS.
 */
package com.airpush.android.cardboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Host.waitForHits;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import adserver.AdServer;
import unnamed.DeviceInfo;
import unnamed.Logger;
import unnamed.PushAd;
import unnamed.UnityMessenger.AdType;

/** Tapping or swiping away the click notification, as Android hands it to NotifyService. */
@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
    private static final String LANDING = "https://www.advertiser.example/landing";
    private Activity activity;

    @Before
    public void setUp() {
        // Clearing the recorded hits makes the counts from waitForHits belong to this test alone.
        AdServer.start().clearHits();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void tapOpensTheUrlSendsTheBeaconsAndDropsTheData() {
        send(notify("w", LANDING, null, "/track/tap1", "/track/tap2").contentIntent);
        Intent opened = nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(LANDING), opened.getData());
        // Only the NEW_TASK bit is compared, so other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(1, waitForHits("/track/tap1").size());
        assertEquals(1, waitForHits("/track/tap2").size());
        // Handling the tap consumes the saved click data.
        assertTrue(clickData().isEmpty());
    }

    @Test
    public void tapDialsOrWritesTheSms() {
        send(notify("cc", null, "5551234", "/track/call").contentIntent);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5551234"), dial.getData());

        send(notify("cm", null, "5551234", "/track/sms").contentIntent);
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:5551234"), sms.getData());
        // The body is the "Hello" that notify passes to setSms.
        assertEquals("Hello", sms.getStringExtra("sms_body"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, sms.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(1, waitForHits("/track/sms").size());
        assertTrue(clickData().isEmpty());
    }

    @Test
    public void swipingTheNotificationAwayDropsTheDataAndOpensNothing() {
        Notification notification = notify("w", LANDING, null, "/track/swipe");
        // Posting the notification stores exactly one click-data entry.
        assertEquals(1, clickData().size());
        send(notification.deleteIntent);
        assertNull(nextStarted());
        assertTrue(clickData().isEmpty());
        // Once its data is gone, a later tap on the same notification starts no activity.
        send(notification.contentIntent);
        assertNull(nextStarted());
    }

    @Test
    public void testModeSendsNoBeacon() {
        DeviceInfo.setTestMode(true);
        try {
            send(notify("w", LANDING, null, "/track/test_mode").contentIntent);
            assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        } finally {
            // Test mode is static state, so it is reset in finally to keep it from leaking into
            // other tests.
            DeviceInfo.setTestMode(false);
        }
        // The live beacon is awaited first, so the empty check below does not pass merely because
        // the test-mode beacon had no time to arrive.
        send(notify("w", LANDING, null, "/track/live").contentIntent);
        waitForHits("/track/live");
        assertTrue(AdServer.start().hits("/track/test_mode").isEmpty());
    }

    @Test
    public void unreadableClickDataIsLoggedAsAnErrorAndDropped() {
        // The key matches the action of the intent the service is started with, so the service
        // reads this unparseable value.
        activity.getSharedPreferences("click_data", 0).edit().putString("overlayid1", "not json").commit();
        Robolectric.buildService(NotifyService.class, new Intent("overlayid1")).create().startCommand(0, 1);
        assertTrue(ShadowLog.getLogsForTag(Logger.TAG).stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.equals("Click json error")));
        assertTrue(clickData().isEmpty());
    }

    /** PushAd posts the click notification, saving its click data; answers the notification. */
    private Notification notify(String clickType, String clickThrough, String number, String... beacons) {
        // Rewrites the varargs array in place, turning each path into a full URL on the test
        // server's host.
        for (int i = 0; i < beacons.length; i++) {
            beacons[i] = "https://api.adserver.example" + beacons[i];
        }
        PushAd ad = new PushAd(activity, AdType.overlay);
        ad.setTitle("Sky Racer");
        ad.setText("Tap to see the new track");
        ad.setClickType(clickType);
        ad.setClickThroughUrl(clickThrough);
        ad.setNumber(number);
        ad.setSms("Hello");
        ad.setClickBeacons(beacons);
        ad.launchNewHttpTask();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll below leaves the manager empty, so a second notify call in the same test again
        // finds exactly one notification.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        manager.cancelAll();
        return notification;
    }

    /** Android starts NotifyService with the intent the notification holds. */
    private static void send(PendingIntent pending) {
        // The arguments are flags 0 and start id 1.
        Robolectric.buildService(NotifyService.class, shadowOf(pending).getSavedIntent()).create().startCommand(0, 1);
    }

    private Intent nextStarted() {
        // Returns and consumes the next started activity; it answers null when the service started
        // none.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    private java.util.Map<String, ?> clickData() {
        return activity.getSharedPreferences("click_data", 0).getAll();
    }
}
