/*
 * Runs a location-type foreground service that sends the device's position to a server while a
 * JSON config is stored under "lacak" in the shared prefs. mulai stores the config and starts the
 * service, and henti removes it and stops the service. onStartCommand reads the config, shows the
 * ongoing notification and registers fused location updates on the main looper. Each fix passes a
 * time throttle in kirim, then goes through post on a single background thread. The stored config
 * is the shared on/off switch: every step re-reads it, and berhenti deletes it so a sticky restart
 * ends at once.
 */
package id.mirinor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Berbagi lokasi ke pengelola selama perjalanan.
 *
 * Servis foreground bertipe lokasi. Posisi GPS dikirim lewat HTTP POST paling cepat
 * sekali tiap ~interval detik, bersama kecepatan, akurasi, dan level baterai.
 *
 * Servis berhenti sendiri kalau config "lacak" sudah dihapus, izin lokasi tidak ada,
 * atau respon server meminta berhenti (data.stop) / berisi error tertentu.
 */
public class LacakService extends Service {

  /**
   * Channel id for the ongoing tracking notification; notif() creates the channel only when it is
   * not there yet.
   */
  static final String CH = "vt_lacak";
  /**
   * Static so MainActivity.isTracking can read it. It is set only after startForeground succeeds
   * and cleared in onDestroy.
   */
  static boolean jalan  = false; // true selama servis berjalan

  /**
   * A single thread runs the HTTP posts one at a time, in the order the fixes arrived. onDestroy
   * shuts it down.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private FusedLocationProviderClient fused;
  private LocationCallback cb;
  /**
   * Starts at 0, so the first fix after the service starts always passes the throttle in kirim.
   */
  private long lastSent = 0; // waktu kiriman terakhir (ms)
  /**
   * Default used when the config has no interval; onStartCommand overwrites it with a value of at
   * least 10.
   */
  private int interval = 20; // jarak antar kiriman dalam detik


  /**
   * Uses the same prefs file as the activity and Notif, so a config written by one side is seen by
   * the other.
   */
  static SharedPreferences sp(Context c) { return Notif.prefs(c); }

  // Simpan config lacak lalu jalankan servis.
  static void mulai(Context c, String json) {
    // apply() updates the in-memory prefs at once, so onStartCommand can read the new config even
    // before it is written to disk.
    sp(c).edit().putString("lacak", json).apply();
    Intent it = new Intent(c, LacakService.class);
    // On API 26+ a service started this way must call startForeground soon; onStartCommand does so
    // unless the config is missing.
    if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(it); else c.startService(it);
  }
  static void henti(Context c) {
    // The config is removed first, so a send already queued or a sticky restart finds no config
    // and stops.
    sp(c).edit().remove("lacak").apply();
    c.stopService(new Intent(c, LacakService.class));
  }

  @Override public int onStartCommand(Intent i, int flags, int startId) {
    String json = sp(this).getString("lacak", null);
    // The config comes from prefs, not the Intent, so a START_STICKY restart with a null Intent
    // still resumes while the config exists.
    if (json == null) { stopSelf(); return START_NOT_STICKY; }

    String judul = "Berbagi lokasi aktif";
    try {
      JSONObject cfg = new JSONObject(json);
      // Clamped to at least 10 seconds: a config interval of 5 becomes 10, and a missing interval
      // gives 20.
      interval = Math.max(10, cfg.optInt("interval", 20));
      if (!cfg.optString("judul").isEmpty()) judul = cfg.optString("judul");
    } catch (Exception e) { /* config rusak, pakai nilai default */ }

    Notification n = notif(judul);
    if (Build.VERSION.SDK_INT >= 29) {
      // API 29+ needs the location type to match the service's declared foreground type; 4242 is
      // the fixed notification id.
      startForeground(4242, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } else {
      startForeground(4242, n);
    }
    jalan = true;
    // mulaiGps returns early once fused is set, so repeated start commands register no second
    // callback and keep the first request interval.
    mulaiGps();
    return START_STICKY;
  }

  private Notification notif(String judul) {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CH) == null) {
      NotificationChannel ch = new NotificationChannel(CH, "Berbagi lokasi", NotificationManager.IMPORTANCE_LOW);
      ch.setDescription("Lokasi unit dikirim ke pengelola selama perjalanan");
      nm.createNotificationChannel(ch);
    }
    // Tapping reopens MainActivity; SINGLE_TOP lets an instance already on top get onNewIntent,
    // which runs the page refresh hook.
    PendingIntent pi = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH) : new Notification.Builder(this);
    return b.setSmallIcon(R.drawable.ic_notif)
        .setContentTitle("Lokasi dibagikan ke pengelola")
        .setContentText(judul)
        .setOngoing(true)
        .setContentIntent(pi)
        .build();
  }

  @SuppressWarnings("MissingPermission") // izin dicek di MainActivity sebelum servis dimulai; SecurityException tetap ditangani
  private void mulaiGps() {
    if (fused != null) return;
    try {
      fused = LocationServices.getFusedLocationProviderClient(this);
      // The requested interval is in ms (20 s gives 20000). The 5 s minimum lets fixes arrive
      // sooner, and kirim drops these.
      LocationRequest lr = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, interval * 1000L)
          .setMinUpdateIntervalMillis(5000)
          .setMinUpdateDistanceMeters(0).build();
      cb = new LocationCallback() {
        @Override public void onLocationResult(LocationResult r) {
          Location loc = r.getLastLocation();
          if (loc != null) kirim(loc);
        }
      };
      // Callbacks run on the main thread, so lastSent and the throttle check are never touched
      // concurrently.
      fused.requestLocationUpdates(lr, cb, Looper.getMainLooper());
    } catch (SecurityException e) {
      // izin lokasi belum diberikan → tidak bisa jalan; hentikan servis
      berhenti();
    }
  }

  private void kirim(Location loc) {
    // Batasi kiriman supaya tidak lebih sering dari interval (toleransi 3 detik).
    long now = System.currentTimeMillis();
    // Example: with interval 20 the gap must reach 17000 ms. lastSent is set before the post, so a
    // failed send still waits out the full gap.
    if (now - lastSent < (interval - 3) * 1000L) return;
    lastSent = now;

    // The config is re-read on every fix, so henti from the activity stops sends without waiting
    // for onDestroy.
    String json = sp(this).getString("lacak", null);
    if (json == null) { berhenti(); return; }
    final int bat = baterai();
    io.execute(() -> {
      try {
        JSONObject cfg = new JSONObject(json);
        // A fresh parse each time keeps the added fields out of the stored config. A missing
        // "body" or "api" throws and the fix is skipped silently.
        JSONObject body = cfg.getJSONObject("body");
        body.put("action", "kirimLokasi");
        body.put("lat", loc.getLatitude());
        body.put("lng", loc.getLongitude());
        // Speed is converted from m/s to km/h, so 10 m/s is sent as 36.0.
        body.put("spd", loc.hasSpeed() ? loc.getSpeed() * 3.6 : 0);
        body.put("acc", loc.hasAccuracy() ? loc.getAccuracy() : 0d);
        body.put("bat", bat);
        JSONObject res = post(cfg.getString("api"), body.toString());
        // A network failure or non-JSON reply throws into the catch below, and the service keeps
        // running for the next fix.
        if (res == null) return;
        JSONObject data = res.optJSONObject("data");
        String err = res.optString("error", "");
        // The service stops when data.stop is true or the error text contains any of these
        // fragments; any other error keeps it running.
        boolean stop = (data != null && data.optBoolean("stop"))
            || err.contains("bukan") || err.contains("PIN")
            || err.contains("tidak ditemukan") || err.contains("hanya untuk");
        if (stop) berhenti(); // server minta berhenti / akses ditolak → hentikan servis
      } catch (Exception ignored) {}
    });
  }

  // POST payload ke url sebagai text/plain, ikuti satu redirect secara manual (sebagai GET),
  // lalu kembalikan respon sebagai JSONObject.
  static JSONObject post(String url, String payload) throws Exception {
    HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
    cn.setConnectTimeout(20000);
    cn.setReadTimeout(30000);
    // Redirects are followed by hand below, so the POST body is sent only once and the redirect
    // target is fetched with a plain GET.
    cn.setInstanceFollowRedirects(false);
    cn.setRequestMethod("POST");
    cn.setDoOutput(true);
    cn.setRequestProperty("Content-Type", "text/plain;charset=utf-8");
    OutputStream os = cn.getOutputStream();
    os.write(payload.getBytes("UTF-8"));
    os.close();

    int code = cn.getResponseCode();
    // Only one redirect is followed. The new connection gets only a read timeout, because no
    // connect timeout is set on it.
    if (code >= 300 && code < 400) {
      // redirect → ambil hasil dari Location dengan GET
      String loc = cn.getHeaderField("Location");
      cn.disconnect();
      cn = (HttpURLConnection) new URL(loc).openConnection();
      cn.setReadTimeout(30000);
    }
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    try (InputStream in = cn.getInputStream()) {
      byte[] b = new byte[8192];
      int n;
      while ((n = in.read(b)) > 0) bo.write(b, 0, n);
    } finally {
      cn.disconnect();
    }
    // The whole body must be one JSON object; anything else throws JSONException to the caller.
    return new JSONObject(bo.toString("UTF-8"));
  }

  private int baterai() {
    try {
      // A null receiver returns the sticky battery Intent without registering anything. If no
      // Intent comes back, the NPE is caught and 0 is returned.
      Intent bi = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      int level = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = bi.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      // Example: level 45 with scale 50 gives 90. Missing or invalid extras give 0.
      return (level >= 0 && scale > 0) ? Math.round(level * 100f / scale) : 0;
    } catch (Exception e) { return 0; }
  }

  // Berhenti mandiri: config hilang, izin lokasi tidak ada, atau server menyuruh berhenti.
  // Hapus config dulu supaya servis tidak lanjut lagi kalau dijalankan ulang.
  private void berhenti() {
    sp(this).edit().remove("lacak").apply();
    stopSelf();
  }

  @Override public void onDestroy() {
    jalan = false;
    // Both fields are checked because the SecurityException path in mulaiGps can leave fused set
    // while cb is still null.
    if (fused != null && cb != null) fused.removeLocationUpdates(cb);
    fused = null;
    // shutdown lets a queued post finish but accepts no new tasks.
    io.shutdown();
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
