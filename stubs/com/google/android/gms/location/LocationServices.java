/*
 * Stand-in for Google Play services' fused location, which no machine here has: only the members
 * LacakService calls. See FusedLocationProviderClient.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
  private LocationServices() {}

  public static FusedLocationProviderClient getFusedLocationProviderClient(Context c) {
    return new FusedLocationProviderClient(c);
  }
}
