/*
 * Stand-in for Google Play services' fused location: only the members LacakService calls. The
 * stand-in client asks LocationManager for the minimum interval and distance.
 */
package com.google.android.gms.location;

public final class LocationRequest {
  final long minUpdateIntervalMillis;
  final float minUpdateDistanceMeters;

  private LocationRequest(Builder b) {
    minUpdateIntervalMillis = b.minInterval;
    minUpdateDistanceMeters = b.minDistance;
  }

  public static final class Builder {
    private long minInterval;
    private float minDistance;

    public Builder(int priority, long intervalMillis) {
      minInterval = intervalMillis;
    }

    public Builder setMinUpdateIntervalMillis(long millis) {
      minInterval = millis;
      return this;
    }

    public Builder setMinUpdateDistanceMeters(float meters) {
      minDistance = meters;
      return this;
    }

    public LocationRequest build() {
      return new LocationRequest(this);
    }
  }
}
