/*
 * Obtains a single location fix from the GPS provider, the network provider or both, whichever
 * reports first. startLocationUpdates checks that coarse or fine location permission is granted,
 * stores the callback and fetches the LocationManager on first use. It then registers a listener
 * on each enabled provider. The first listener to receive a location passes it to the callback
 * with a provider code (2 for GPS, 1 for network) and then unregisters both listeners to stop
 * further updates. The callback, manager and provider flags are fields shared between the start
 * method and both listeners.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

class LocationFinder {
    interface LocationCallback {
        void onLocationFound(Location location, int providerUsed);
    }

    /**
     * Fetched on the first call that passes the permission check and reused by later calls and by
     * both listeners.
     */
    LocationManager locationManager;
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    LocationCallback callback;

    public boolean startLocationUpdates(Context context, LocationCallback callback) {
        try {
            boolean canGetLocation = true;
            int coarsePermission =
                    context.getPackageManager().checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName());

            int finePermission =
                    context.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName());

            if (!(coarsePermission == PackageManager.PERMISSION_GRANTED
                || finePermission == PackageManager.PERMISSION_GRANTED)) {
                Logger.warn("Optional location permissions not found.");
                return false;
            }
            this.callback = callback;

            if (locationManager == null)
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // GPS is queried only with fine permission; with coarse alone, gpsEnabled keeps the
            // value from an earlier call, which is false on the first call.
            if (finePermission == PackageManager.PERMISSION_GRANTED) {
                try {
                    gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception ex) {
                    // keep the previous provider state
                }
            }

            // Always true at this point, because the guard above has already returned when neither
            // permission is granted.
            if (coarsePermission == PackageManager.PERMISSION_GRANTED || finePermission == PackageManager.PERMISSION_GRANTED) {
                try {
                    networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (Exception ex) {
                    // keep the previous provider state
                }
            }
            // When neither provider is on, nothing is registered and false is returned; the stored
            // callback will not be called from this start.
            if (!gpsEnabled && !networkEnabled) {
                // no network provider is enabled
                canGetLocation = false;
            } else {

                // get location from GPS
                if (gpsEnabled) {
                    // Zero minimum time and zero distance ask for the earliest update, which fits
                    // because the listener removes itself after the first fix.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            0, 0, gpsListener);
                }

                // get location from Network api
                if (networkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            0, 0, networkListener);
                }
            }
            // True means at least one listener was registered; the fix itself arrives later
            // through the callback.
            return canGetLocation;
        } catch (Exception e) {
            // Any exception, such as a SecurityException from requestLocationUpdates, lands here
            // and yields false; a listener registered before the failure stays registered.
            Logger.warn("Error occurred while fetching location: "+e.getMessage());
        }

        return false;
    }

    /**
     * Reports provider code 2, then removes itself and the network listener so that only the first
     * fix is delivered.
     */
    private LocationListener gpsListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            try {
                callback.onLocationFound(location, 2);
                // Removal runs after the callback, so if the callback throws, both removals are
                // skipped and the error is only logged.
                locationManager.removeUpdates(this);
                locationManager.removeUpdates(networkListener);
            } catch (SecurityException e) {
                Logger.warn("Error occurred while removing location updates: "+e.getMessage());
            } catch (Exception e) {
                Logger.warn("Error occurred while removing location updates: "+e.getMessage());
            }
        }

        // Provider state changes are ignored; enablement is sampled only when startLocationUpdates
        // runs.
        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    /**
     * Mirrors gpsListener but reports provider code 1 and removes the GPS listener alongside
     * itself.
     */
    private LocationListener networkListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            try {
                callback.onLocationFound(location, 1);
                locationManager.removeUpdates(this);
                locationManager.removeUpdates(gpsListener);
            } catch (SecurityException e) {
                Logger.warn("Error occurred while removing location updates: "+e.getMessage());
            } catch (Exception e) {
                Logger.warn("Error occurred while removing location updates: "+e.getMessage());
            }
        }

        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };
}
