/* Stand-in for Google Play services' fused location: only the members LacakService calls. */
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
  private final Location last;

  LocationResult(Location last) {
    this.last = last;
  }

  /** The newest fix. */
  public Location getLastLocation() {
    return last;
  }
}
