/* Stand-in for Google Play services' fused location: only the members LacakService calls. */
package com.google.android.gms.location;

public abstract class LocationCallback {
  public void onLocationResult(LocationResult result) {}
}
