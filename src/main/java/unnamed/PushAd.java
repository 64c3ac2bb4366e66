/*
 * Turns a received push ad into a status-bar notification, a big-picture notification or a
 * home-screen shortcut. Callers fill the fields through the setters, then call launchNewHttpTask
 * once. That call picks a path, stores it in pendingAction, and starts an image download that
 * calls back into onTaskComplete. The big-picture path chains a second download through
 * iconDownloadListener before it builds the notification. Every path that delivers a notification
 * tags it with notificationTag. It routes taps and dismissals to NotifyService with the tag as the
 * intent action, and saves the click details as JSON under that same tag.
 */
package unnamed;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import com.airpush.android.cardboard.NotifyService;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushAd implements TaskListener<Bitmap> {
    /**
     * Combines the ad type, "id" and the creation time in milliseconds, for example "overlayid"
     * followed by the millisecond count. This keeps the notification tag, the intent actions and
     * the click-data key separate per instance.
     */
    private final String notificationTag;
    private final Activity activity;
    private final UnityMessenger.AdType adType;
    private final UnityMessenger messenger;

    private String text;
    private String iconUrl;
    /**
     * Despite its name, this URL is downloaded as an image. On the plain path it becomes the large
     * icon. On the big-picture path it is the first image.
     */
    private String clickUrl;
    private String number;
    private String sms;
    /**
     * Set through setImageUrl, and fetched as the large picture only on the big-picture path.
     */
    private String iconImageUrl;
    private Bitmap bigPicture;
    private boolean iconEnabled;
    private boolean bigPictureEnabled;
    private String clickType;

    /**
     * pendingAction values: 0 is a notification, 1 a shortcut, 2 a big picture.
     */
    private final int notificationAction = 0;
    private final int shortcutAction = 1;
    private final int bigPictureAction = 2;
    /**
     * Chosen in launchNewHttpTask before a download starts, and read in onIconDownloaded to decide
     * what to build once the image arrives.
     */
    private int pendingAction = notificationAction;

    /**
     * Second stage of the big-picture path. It fetches iconImageUrl after the first image has
     * arrived. It then shows the big-picture notification, or a plain notification if the download
     * returned null or could not start.
     */
    private TaskListener<Bitmap> iconDownloadListener = new TaskListener<Bitmap>() {
        // Only a null bitmap counts as failure here. isRejected is ignored.
        public void onImageDownloaded(boolean isRejected, long timeStamp, Bitmap result) {
            if(result != null) {
                PushAd.this.bigPicture = result;
                PushAd.this.createBigPictureNotification();
            } else {
                Logger.error("Unable to fetch icon image");
                PushAd.this.createNotification();
            }
        }

        @Override
        public void launchNewHttpTask() {
            // With an empty URL or no connection, a plain notification is shown instead.
            if(PushAd.this.iconImageUrl != null && !PushAd.this.iconImageUrl.isEmpty()) {
                if(NetworkRequest.isInternetAvailable(PushAd.this.activity)) {
                    (new ImageDownloadTask(PushAd.this.iconImageUrl, this)).execute(new Void[0]);
                } else {
                    PushAd.this.createNotification();
                }
            } else {
                Logger.error("Icon image url is null");
                PushAd.this.createNotification();
            }
        }

        // Called by ImageDownloadTask when the second image download finishes, and passes the
        // result to onImageDownloaded.
        @Override
        public void onTaskComplete(boolean isRejected, long timeStamp, Bitmap result) {
            this.onImageDownloaded(isRejected, timeStamp, result);
        }
    };
    private String clickThroughUrl;
    private String title;
    private Bitmap icon;
    private String[] clickBeacons;
    /**
     * Set on the first launchNewHttpTask call, so later calls do nothing and a PushAd delivers at
     * most once.
     */
    public boolean clicked;

    /**
     * Each instance makes its own UnityMessenger on the same activity for the delivery events.
     */
    public PushAd(Activity activity, UnityMessenger.AdType adType) {
        this.activity = activity;
        this.adType = adType;
        this.notificationTag = adType + "id" + System.currentTimeMillis();
        this.messenger = new UnityMessenger(activity);
    }

    /**
     * The shortcut opens clickThroughUrl with ACTION_VIEW in a new task. Its label is title and
     * its icon is the downloaded icon, which may be null. The broadcast is sent only when the app
     * holds the launcher INSTALL_SHORTCUT permission. Otherwise the shortcut is skipped with a log
     * line, and no notification is shown instead.
     */
    private void createShortcut() {
        try {
            Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
            shortcutIntent.setData(Uri.parse(this.clickThroughUrl));
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.title);
            // Asks the launcher not to add a second shortcut with the same name.
            addIntent.putExtra("duplicate", false);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, this.icon);
            PackageManager pmanager = this.activity.getPackageManager();
            String packageName = this.activity.getPackageName();
            int hasPerm = pmanager.checkPermission("com.android.launcher.permission.INSTALL_SHORTCUT", packageName);
            if(hasPerm == PackageManager.PERMISSION_GRANTED) {
                addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                this.activity.getApplicationContext().sendBroadcast(addIntent);
            } else {
                Logger.info("Installing shortcut permission not found in Manifest, please add.");
            }
        } catch (Exception e) {
            Logger.warn("Icon ad error", e);
        }

    }

    /**
     * Needs bigPicture to be non-null. Only iconDownloadListener calls this, after a non-null
     * second download. Any exception is logged and nothing else is shown, so a failure here leaves
     * the user with no notification.
     */
    private void createBigPictureNotification() {
        try {
            Intent intent = new Intent(this.activity, NotifyService.class);
            intent.setAction(this.notificationTag);
            // Request code 0 is shared with the delete intent. The two PendingIntents stay
            // distinct because their actions differ, and FLAG_CANCEL_CURRENT replaces any earlier
            // one with the same action.
            PendingIntent pendingIntent = PendingIntent.getService(this.activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            Notification.Builder mBuilder = new Notification.Builder(this.activity);
            int smallIcon = this.activity.getPackageManager().getPackageInfo(DeviceInfo.getPackageName(this.activity), PackageManager.GET_META_DATA).applicationInfo.icon;
            mBuilder.setSmallIcon(smallIcon);
            mBuilder.setLargeIcon(this.bigPicture);
            mBuilder.setTicker(this.text);
            mBuilder.setContentTitle(this.title);
            mBuilder.setSubText("Please expand to view it.");
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setAutoCancel(true);
            mBuilder.setContentIntent(pendingIntent);
            Intent deleteIntent = new Intent(this.activity, NotifyService.class);
            deleteIntent.setAction(this.notificationTag + "delete");
            mBuilder.setDeleteIntent(PendingIntent.getService(this.activity, 0, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            Bitmap resizedBitmap;
            // Scales to 512x256 when the picture is wider than tall, and to 256x512 otherwise, so
            // a square image becomes portrait. For example, 1000x600 becomes 512x256, and 600x600
            // becomes 256x512.
            if(bigPicture.getWidth() > bigPicture.getHeight()) {
                resizedBitmap = Bitmap.createScaledBitmap(bigPicture, 512, 256, true);
            } else {
                resizedBitmap = Bitmap.createScaledBitmap(bigPicture, 256, 512, true);
            }
            Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle(mBuilder);
            // The expanded view shows the first downloaded image as its large icon, in place of
            // the big picture set on the builder.
            bigPictureStyle.bigLargeIcon(icon);
            bigPictureStyle.bigPicture(resizedBitmap);
            bigPictureStyle.setBigContentTitle(title);
            bigPictureStyle.setSummaryText(text);
            NotificationManager nm = (NotificationManager) this.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is fixed at 99, so notifications are told apart by their tag alone.
            nm.notify(this.notificationTag, 99, bigPictureStyle.build());
            this.messenger.sendToUnity(adType, "onNotificationDelivered");
            Logger.debug("Data Saved: " + this.saveClickData());
            Logger.info("BPN delivered.");
        } catch (Exception e) {
            Logger.info("An error occurred while delivering BPN", e);
        }
    }

    /**
     * The fallback used by every path that lacks an image or a connection. The large icon is set
     * only when a download succeeded, and the small icon is always the host app's launcher icon.
     */
    private void createNotification() {
        Logger.debug("Delivering notification: " + this.adType);
        try {
            Notification.Builder mBuilder = new Notification.Builder(this.activity);
            mBuilder.setTicker(title);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(text);
            mBuilder.setAutoCancel(true);

            PackageInfo pInfo = this.activity.getPackageManager().getPackageInfo(DeviceInfo.getPackageName(this.activity), PackageManager.GET_META_DATA);
            int smallIcon = pInfo.applicationInfo.icon;
            mBuilder.setSmallIcon(smallIcon);
            if(this.icon != null) {
                mBuilder.setLargeIcon(this.icon);
            }

            Intent intent = new Intent(this.activity, NotifyService.class);
            intent.setAction(notificationTag);
            PendingIntent pendingIntent = PendingIntent.getService(this.activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(pendingIntent);

            Intent deleteIntent = new Intent(this.activity, NotifyService.class);
            deleteIntent.setAction(notificationTag + "delete");
            mBuilder.setDeleteIntent(PendingIntent.getService(this.activity, 0, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT));

            NotificationManager nm = (NotificationManager) this.activity.getSystemService(Context.NOTIFICATION_SERVICE);

            nm.notify(notificationTag, 99, mBuilder.build());
            messenger.sendToUnity(adType, "onNotificationDelivered");
            Logger.debug("Data Saved: " + this.saveClickData());

            Logger.info("Notification delivered.");
        } catch (Exception e) {
            Logger.error("Notification not delivered: ", e);
        }
    }

    /**
     * One shared "click_data" file keeps one JSON entry per notification tag.
     */
    private SharedPreferences getClickPreferences() {
        return this.activity.getSharedPreferences("click_data", Context.MODE_PRIVATE);
    }

    /**
     * Returns the commit result, or false when building the JSON fails. Its only caller uses it
     * just for a debug log.
     */
    private boolean saveClickData() {
        SharedPreferences prefs = this.getClickPreferences();
        SharedPreferences.Editor adPrefsEditor = prefs.edit();
        JSONObject data = new JSONObject();

        try {
            // With org.json, putting a null value removes the key, so unset fields are left out of
            // the saved JSON and are not stored as nulls.
            data.put("click_through", this.clickThroughUrl);
            data.put("sms", this.sms);
            data.put("number", this.number);
            data.put("click_type", this.clickType);
            // A missing or empty beacon array is only logged. The rest of the data is still saved
            // without a click_beacon key.
            if(this.clickBeacons != null && this.clickBeacons.length > 0) {
                try {
                    JSONArray beacons = new JSONArray(Arrays.asList(this.clickBeacons));
                    data.put("click_beacon", beacons);
                    Logger.debug("Click beacon: " + beacons);
                } catch (JSONException e) {
                    Logger.error("Error Occurred while saving click beacon data: " + this.adType, e);
                }
            } else {
                Logger.error("Click beacon not available: " + this.adType);
            }

            // Keyed by notificationTag, which is also the action of the tap and delete intents, so
            // NotifyService can find this entry from the intent it receives.
            adPrefsEditor.putString(this.notificationTag, data.toString());
            return adPrefsEditor.commit();
        } catch (JSONException e) {
            Logger.error("Error Occurred while saving data: ", e);
            return false;
        }
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setIconEnabled(boolean iconEnabled) {
        this.iconEnabled = iconEnabled;
    }

    /**
     * A null bitmap or a rejected result is only logged. The pending action still runs, possibly
     * with a null icon.
     */
    public void onIconDownloaded(boolean isRejected, long timeStamp, Bitmap bitmap) {
        Logger.debug("Icon image was downloaded: " + !isRejected);
        if(isRejected || bitmap == null) {
            Logger.warn("Unable to download image;");
        }

        // A null icon is stored as it is. createNotification and createShortcut accept that, and
        // the big-picture path uses it as the expanded large icon.
        this.icon = bitmap;
        // For example, on the big-picture path this runs after the clickUrl image arrives and
        // starts the second download of iconImageUrl.
        switch(this.pendingAction) {
            case notificationAction:
                this.createNotification();
                break;
            case shortcutAction:
                this.createShortcut();
                break;
            case bigPictureAction:
                this.iconDownloadListener.launchNewHttpTask();
                break;
            default:
                this.createNotification();
        }

    }

    public void setClickBeacons(String[] clickBeacons) {
        this.clickBeacons = clickBeacons;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBigPictureEnabled(boolean bigPictureEnabled) {
        this.bigPictureEnabled = bigPictureEnabled;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setClickThroughUrl(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    public void setClickType(String clickType) {
        this.clickType = clickType;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.iconImageUrl = imageUrl;
    }

    /**
     * The entry point. The icon path wins over big picture when both are enabled. Without a
     * connection, the icon and big-picture paths fall back to a plain notification with no
     * download.
     */
    @Override
    public void launchNewHttpTask() {
        if(this.clicked) {
            Logger.debug("Ignoring second click;");
        } else {
            this.clicked = true;
            if(this.iconEnabled) {
                Logger.info("Processing ic click>>>");
                if(this.iconUrl != null && !this.iconUrl.isEmpty()) {
                    if(PermissionChecker.hasIconPermission(this.activity)) {
                        if(NetworkRequest.isInternetAvailable(this.activity)) {
                            this.pendingAction = shortcutAction;
                            (new ImageDownloadTask(this.iconUrl, this)).execute(new Void[0]);
                        } else {
                            this.pendingAction = notificationAction;
                            Logger.warn(AdManager.ERROR_NO_INTERNET);
                            this.createNotification();
                        }

                        // Returns so the shortcut or the offline notification is not followed by
                        // the plain path below.
                        return;
                    }

                    // With no shortcut permission or no icon URL, control falls through to the
                    // plain notification path below.
                    Logger.warn("Icon permission not found in Manifest");
                } else {
                    Logger.info("Icon info missing");
                }
            } else if(this.bigPictureEnabled) {
                Logger.info("Processing BPN>>>");
                if(NetworkRequest.isInternetAvailable(this.activity)) {
                    // The big-picture path downloads clickUrl first, with no empty check. That
                    // image becomes the icon in onIconDownloaded, which then starts the
                    // iconImageUrl download.
                    this.pendingAction = bigPictureAction;
                    (new ImageDownloadTask(this.clickUrl, this)).execute(new Void[0]);
                } else {
                    this.pendingAction = notificationAction;
                    Logger.warn(AdManager.ERROR_NO_INTERNET);
                    this.createNotification();
                }

                return;
            }

            // The plain path downloads clickUrl as a large icon when it is set and the device is
            // online. Otherwise it shows the notification with no icon at once.
            this.pendingAction = notificationAction;
            Logger.info("Processing click>>>");
            if(this.clickUrl != null && !this.clickUrl.isEmpty()) {
                if(NetworkRequest.isInternetAvailable(this.activity)) {
                    (new ImageDownloadTask(this.clickUrl, this)).execute(new Void[0]);
                } else {
                    Logger.warn(AdManager.ERROR_NO_INTERNET);
                    this.createNotification();
                }
            } else {
                this.createNotification();
            }
        }

    }

    /**
     * Called by ImageDownloadTask when the first image download finishes, and passes the result to
     * onIconDownloaded.
     */
    @Override
    public void onTaskComplete(boolean isRejected, long timeStamp, Bitmap result) {
        this.onIconDownloaded(isRejected, timeStamp, result);
    }
}
