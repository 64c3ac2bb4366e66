/*
 * Runs click actions stored in the "click_data" SharedPreferences under the key given as the
 * intent action. An action ending in "delete" only removes the entry named by that action with
 * "delete" taken out. Any other action reads the stored JSON and opens a URL, dials a number or
 * sends an SMS according to click_type. It then sends the click beacons unless test mode is on,
 * and deletes the entry. Each start ends by stopping itself with its startId. START_NOT_STICKY
 * keeps the service from being restarted after it is killed.
 */
package com.airpush.android.cardboard;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickActions;
import unnamed.DeviceInfo;
import unnamed.VastEventReporter;
import unnamed.Logger;

/**
 * Handles click actions stored under the key given as the intent action
 */
public class NotifyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started, never bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("Service finished");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.error("Service onLowMemory");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleAction(intent.getAction(), startId);
        return START_NOT_STICKY;
    }

    private void handleAction(String action, int startId) {
        if (action == null) {
            // A missing action has nothing to look up, so the start simply ends.
            stopSelf(startId);
        } else {
            Logger.debug("Action: " + action);
            if (action.endsWith("delete")) {
                deleteClickData(action);
            } else {
                processClick(action);
            }
            // stopSelf(startId) stops the service only if no newer start has arrived since.
            stopSelf(startId);
        }
    }

    private synchronized void processClick(String key) {
        Logger.info("Processing click");
        SharedPreferences sp = getSharedPreferences("click_data", MODE_PRIVATE);
        if (sp.contains(key)) {
            String clickData = sp.getString(key, null);
            if (clickData != null && !clickData.isEmpty()) {
                try {
                    JSONObject clickJson = new JSONObject(clickData);
                    JSONArray beacon = null;
                    if (!clickJson.isNull("click_beacon")) {
                        beacon = clickJson.getJSONArray("click_beacon");
                    }
                    // A missing click_type or target field throws JSONException, which is caught
                    // below; the entry is still deleted.
                    String type = clickJson.getString("click_type");
                    if (type.equals("w")) {
                        ClickActions.openUrl(this, clickJson.getString("click_through"));
                    } else if (type.equals("cc")) {
                        ClickActions.callNumber(this, clickJson.getString("number"));
                    } else if (type.equals("cm")) {
                        ClickActions.sendSms(this, clickJson.getString("sms"), clickJson.getString("number"));
                    } else {
                        Logger.info("Unknown click type: " + type);
                        // An unknown type returns before deletion, so that entry stays stored.
                        return;
                    }
                    if (beacon != null) {
                        if (DeviceInfo.isTestMode()) {
                            Logger.debug("Running in test mode, event ignored");
                        } else {
                            sendClickBeacon(beacon);
                        }
                    } else {
                        Logger.info("Click Beacon empty");
                    }
                } catch (JSONException e) {
                    Logger.errorOrDebug("Click json error", e);
                } catch (Exception e) {
                    Logger.warn ("Click through error: ", e);
                }
                // Runs after a successful action and after either caught exception, so an entry is
                // attempted only once.
                deleteClickData(key);
            } else {
                Logger.debug("Click json is empty");
            }
        } else {
            Logger.debug("Click id not found");
        }
    }

    /**
     * Copies the array into a String[] for VastEventReporter. Any failure is logged and not
     * rethrown, so the click action still counts as done.
     */
    private synchronized void sendClickBeacon(JSONArray beacons) {
        try {
            List<String> urls=new ArrayList<String>();
            for(int i=0; i<beacons.length();i++)
            {
                urls.add(beacons.getString(i));
            }

            new VastEventReporter(this).sendEvent(urls.toArray(new String[urls.size()]));
        } catch (Exception e) {
            Logger.warn("Error occurred while sending click beacon", e);
        }
    }

    private synchronized void deleteClickData(String key) {
        Logger.info("Deleting data");
        SharedPreferences sp = getSharedPreferences("click_data", MODE_PRIVATE);
        // replace removes every "delete" in the key: "ab12delete" becomes "ab12".
        String finalKey = key.replace("delete", "");
        if (sp.contains(finalKey)) {
            SharedPreferences.Editor edt = sp.edit();
            edt.remove(finalKey);
            // commit writes synchronously, and its success result is logged.
            Logger.debug("Data found cleared: " + edt.commit());
        } else {
            Logger.debug("Data not cleared");
        }
    }


}
