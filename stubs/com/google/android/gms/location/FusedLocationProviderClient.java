/*
 * Stand-in for Google Play services' fused location, which no machine here has: only the members
 * LacakService calls. Updates come from Android's LocationManager (GPS provider); a missing
 * location permission surfaces as its SecurityException.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
  private final LocationManager lm;
  private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

  FusedLocationProviderClient(Context c) {
    lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
  }

  public void requestLocationUpdates(LocationRequest r, LocationCallback cb, Looper looper) {
    LocationListener l = loc -> cb.onLocationResult(new LocationResult(loc));
    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, r.minUpdateIntervalMillis,
        r.minUpdateDistanceMeters, l, looper);
    listeners.put(cb, l);
  }

  public void removeLocationUpdates(LocationCallback cb) {
    LocationListener l = listeners.remove(cb);
    if (l != null) lm.removeUpdates(l);
  }
}
