/*
 * Stand-in for Google Play services' fused location: only the members LacakService calls. The
 * stand-in client asks LocationManager for the minimum interval and distance; with no minimum set,
 * the interval is the minimum.
 */
package com.google.android.gms.location;

public final class LocationRequest {
  final long minUpdateIntervalMillis;
  final float minUpdateDistanceMeters;

  private LocationRequest(Builder b) {
    minUpdateIntervalMillis = b.minInterval < 0 ? b.interval : b.minInterval;
    minUpdateDistanceMeters = b.minDistance;
  }

  public static final class Builder {
    private final long interval;
    private long minInterval = -1;
    private float minDistance;

    public Builder(int priority, long intervalMillis) {
      interval = intervalMillis;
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
