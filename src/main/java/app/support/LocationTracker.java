/*
 * Reads cached fixes only: getLastLocation asks the LocationManager of the WorldMessage context
 * for the last known GPS and network locations and requests no new fix.
 */
package app.support;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.talradex.worldmessage.state.WorldMessage;

/**
 * Gives the device's last known location, the newer of the GPS and network fixes. Null without a
 * location permission or when no provider has a fix.
 */
public class LocationTracker {

    public LocationTracker() {
    }

    @SuppressWarnings("MissingPermission")
    public Location getLastLocation() {
        Context context = WorldMessage.getInstance();
        // Either permission is enough, so null comes back here only when both fine and coarse
        // location are denied.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = manager.getLastKnownLocation(provider);
            // Strict > keeps the GPS fix when the times are equal. For example, GPS at time 1000
            // and network at 2000 gives the network fix, and a provider with no fix is skipped.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
