/*
 * Exercises location sharing end to end under Robolectric. A bridge call on MainActivity stores
 * the tracking config under "lacak" and asks to start LacakService. The test then builds that
 * service itself from the recorded intent, feeds it simulated GPS fixes, and reads what a local
 * TestServer received. Each test gets a fresh activity and server, and the server's reply, status
 * and redirect fields decide how the service reacts. The stored config, stopSelf and the bridge's
 * isTracking are checked together, because the service's life follows its stored config.
 */
package id.mirinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LacakServiceTest {
  /**
   * The application shadow records started and stopped services and granted permissions, which
   * hostStarts and the stop test read back.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private TestServer server;
  private Activity a;

  /**
   * A new server per test gives an empty request list and its own free port. The activity is fully
   * set up so its WebView and bridge exist.
   */
  @Before public void setUp() throws Exception {
    server = new TestServer();
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @After public void tearDown() {
    server.close();
  }

  /**
   * Built from the current server's port, so the string differs per test;
   * startTrackSendsFixesToServer compares the stored config with this exact text. interval is in
   * seconds, and body's fields reappear in every post.
   */
  String config() {
    return "{\"api\":\"" + server.url("/api") + "\",\"interval\":20,"
        + "\"body\":{\"pin\":\"1234\",\"unit\":\"B 1\"}}";
  }

  /** The host's part: start the service from the intent the app started it with. */
  ServiceController<LacakService> hostStarts() {
    // Robolectric only records startService and runs nothing. The test builds the service from
    // that same intent after checking its target.
    Intent it = shadowOf(app).getNextStartedService();
    assertEquals(LacakService.class.getName(), it.getComponent().getClassName());
    // create and then onStartCommand with no flags and start id 1, as on a first start by the
    // system.
    return Robolectric.buildService(LacakService.class, it).create().startCommand(0, 1);
  }

  /**
   * Pushes one fix through the shadow LocationManager, then drains the main looper so the
   * service's callback has run before returning. secs moves the elapsed-realtime stamp forward,
   * faking time between fixes without sleeping.
   */
  static void fix(double lat, double lng, long secs) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lng);
    // Speed is in m/s; the service reports it as spd, so 10 here becomes the 36 asserted below.
    l.setSpeed(10);
    l.setAccuracy(5);
    l.setTime(System.currentTimeMillis());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + secs * 1_000_000_000L);
    LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    shadowOf(lm).simulateLocation(l);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Drops the "POST /api " prefix that TestServer puts before each body; i counts requests in
   * arrival order.
   */
  JSONObject sent(int i) throws Exception {
    return new JSONObject(server.requests.get(i).substring("POST /api ".length()));
  }

  /**
   * Granting fine location first lets startTrack go straight on instead of asking, unlike the
   * permission test.
   */
  void startAllowed() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    MainActivityTest.bridge(a).startTrack(config());
  }

  @Test public void startTrackSendsFixesToServer() throws Exception {
    // Sticky battery state of level 45 on scale 50, which the service sends as bat 45 * 100 / 50 =
    // 90.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
    startAllowed();
    assertEquals(config(), Notif.prefs(app).getString("lacak", null));
    ServiceController<LacakService> c = hostStarts();
    assertEquals(LacakService.CH, shadowOf(c.get()).getLastForegroundNotification().getChannelId());
    assertTrue(MainActivityTest.bridge(a).isTracking());

    fix(-6.2, 106.8, 0);
    // The upload runs off the main thread, so the server is polled instead of asserted at once.
    TestServer.await(() -> server.requests.size() == 1);
    JSONObject b = sent(0);
    assertEquals("kirimLokasi", b.getString("action"));
    assertEquals("1234", b.getString("pin"));
    assertEquals("B 1", b.getString("unit"));
    assertEquals(-6.2, b.getDouble("lat"), 1e-9);
    assertEquals(106.8, b.getDouble("lng"), 1e-9);
    // 10 m/s times 3.6 is 36 km/h.
    assertEquals(36.0, b.getDouble("spd"), 1e-4);
    assertEquals(5.0, b.getDouble("acc"), 1e-9);
    assertEquals(90, b.getInt("bat"));

    // a second fix sooner than (interval - 3) s is not sent
    fix(-6.21, 106.81, 6);
    // With interval 20 a new fix must be at least 17 s after the last one sent; this one is 6 s
    // later, so after a short wait the count is still 1 and tracking goes on.
    Thread.sleep(300);
    assertEquals(1, server.requests.size());
    assertTrue(MainActivityTest.bridge(a).isTracking());
  }

  /**
   * A data.stop flag and the error "PIN salah" must each clear "lacak" and stop the service. Each
   * round destroys its service so the next round starts clean.
   */
  @Test public void repliesThatStopTheService() throws Exception {
    String[] replies = {"{\"data\":{\"stop\":true}}", "{\"error\":\"PIN salah\"}"};
    for (String reply : replies) {
      server.reply = reply;
      startAllowed();
      ServiceController<LacakService> c = hostStarts();
      fix(-6.2, 106.8, 0);
      // The stop is decided on the service's own thread, so the test waits for the config to be
      // cleared.
      TestServer.await(() -> Notif.prefs(app).getString("lacak", null) == null);
      assertTrue(shadowOf(c.get()).isStoppedBySelf());
      c.destroy();
    }
    // another error keeps it running
    server.reply = "{\"error\":\"server sibuk\"}";
    startAllowed();
    ServiceController<LacakService> c = hostStarts();
    fix(-6.2, 106.8, 0);
    // The two rounds above sent one request each, so a third marks this round's post. The sleep
    // leaves time for a wrong stop to show.
    TestServer.await(() -> server.requests.size() == 3);
    Thread.sleep(300);
    assertFalse(shadowOf(c.get()).isStoppedBySelf());
    assertTrue(MainActivityTest.bridge(a).isTracking());
  }

  /**
   * A POST answered with 302 to /hasil must be followed by one GET with an empty body, and the
   * reply to that GET, a stop here, is what the service acts on.
   */
  @Test public void redirectIsFollowedByOneGet() throws Exception {
    server.redirect = "/hasil";
    server.reply = "{\"data\":{\"stop\":true}}";
    startAllowed();
    ServiceController<LacakService> c = hostStarts();
    fix(-6.2, 106.8, 0);
    TestServer.await(() -> shadowOf(c.get()).isStoppedBySelf());
    // Exactly the POST and then the GET: the post is not repeated after the redirect.
    assertEquals(2, server.requests.size());
    assertEquals("GET /hasil ", server.requests.get(1));
  }

  @Test public void stopTrackAndStickyRestartWithoutConfig() {
    startAllowed();
    ServiceController<LacakService> c = hostStarts();
    // stopTrack must both clear the stored config and stop the service, and tracking reads false
    // afterwards.
    MainActivityTest.bridge(a).stopTrack();
    assertNull(Notif.prefs(app).getString("lacak", null));
    assertEquals(LacakService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertFalse(MainActivityTest.bridge(a).isTracking());

    // the system restarts the sticky service with no intent: without a config it stops
    assertEquals(Service.START_NOT_STICKY, c.get().onStartCommand(null, 0, 2));
    // START_NOT_STICKY means the system does not restart the service again after it stops itself.
    assertTrue(shadowOf(c.get()).isStoppedBySelf());
  }

  @Test public void permissionAskedThenGrantStartsDenialOnlyTells() {
    MainActivityTest.bridge(a).startTrack(config());
    // 21 is the request code the activity checks in onRequestPermissionsResult; the test hands it
    // back below.
    assertEquals(21, shadowOf(a).getLastRequestedPermission().requestCode);
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
        shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    // Kept so the fake results below line up one to one with what was asked.
    String[] perms = shadowOf(a).getLastRequestedPermission().requestedPermissions;

    int[] denied = new int[perms.length];
    Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
    // On denial no service starts and the page only gets a message through evaluated JavaScript.
    a.onRequestPermissionsResult(21, perms, denied);
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(shadowOf(MainActivityTest.web(a)).getLastEvaluatedJavascript()
        .contains("Izin lokasi ditolak"));

    // Android answers a second request at once while one is open: ask again from a new activity
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainActivityTest.bridge(a).startTrack(config());
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    // A new int array holds zeros, which equal PERMISSION_GRANTED, so every requested permission
    // reads as granted.
    a.onRequestPermissionsResult(21, perms, new int[perms.length]); // all granted
    // Only after the grant is the config stored and the service started.
    assertEquals(config(), Notif.prefs(app).getString("lacak", null));
    hostStarts();
    assertTrue(shadowOf(MainActivityTest.web(a)).getLastEvaluatedJavascript()
        .contains("Lokasi mulai dibagikan"));
  }
}
