/*
 * Each check reports its own failure through the messenger as soon as it is found, and the
 * combined verdict reaches the listener from onPostExecute. A failed check does not stop the later
 * ones, so one run reports every problem. isGranted asks the package manager about the activity's
 * own package. hasIconPermission reuses isGranted for the launcher shortcut permission without
 * starting the task.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

/**
 * Validates the integration off the main thread: the manifest must grant INTERNET and
 * ACCESS_NETWORK_STATE, and an app id and API key must be set. Each problem is reported to Unity;
 * the verdict reaches the listener on the UI thread.
 */
public final class PermissionChecker extends AsyncTask<Void, Void, Boolean> {
    private final Activity activity;
    private final TaskListener<Boolean> listener;
    private final UnityMessenger messenger;

    public PermissionChecker(Activity activity, TaskListener<Boolean> listener, UnityMessenger messenger) {
        this.activity = activity;
        this.listener = listener;
        this.messenger = messenger;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Starts true and only ever turns false, so it is true only when all four checks pass.
        boolean valid = true;
        String[] permissions = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};
        for (String permission : permissions) {
            if (!isGranted(activity, permission)) {
                messenger.reportError(UnityMessenger.ErrorType.PERMISSION_DENIED, "Permission not found in Manifest: " + permission);
                valid = false;
            }
        }
        // An app id of 0 is treated as unset.
        if (DeviceInfo.getAppId() == 0) {
            messenger.reportError(UnityMessenger.ErrorType.INTEGRATION, "App id is not set.");
            valid = false;
        }
        // A null key and an empty key both count as missing.
        if (DeviceInfo.getApiKey() == null || DeviceInfo.getApiKey().isEmpty()) {
            messenger.reportError(UnityMessenger.ErrorType.INTEGRATION, "API key is not set.");
            valid = false;
        }
        return valid;
    }

    @Override
    protected void onPostExecute(Boolean valid) {
        listener.onTaskComplete(false, 0, valid);
    }

    public static boolean hasIconPermission(Activity activity) {
        return isGranted(activity, "com.android.launcher.permission.INSTALL_SHORTCUT");
    }

    private static boolean isGranted(Activity activity, String permission) {
        return activity.getPackageManager().checkPermission(permission, activity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }
}
