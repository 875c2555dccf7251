/*
 * Static helpers shared by the activity, the tracking service and the worker: one private prefs
 * file holding keys such as "auth", "seen", "fcm" and "lacak", the notification channels,
 * notification display, and the periodic NotifWorker schedule. show builds notifications that open
 * MainActivity, and showUrl builds ones that open a given URL on a separate channel. schedule
 * keeps one named periodic job alive, so callers may invoke it as often as they like.
 */
package id.mirinor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Preferensi bersama, saluran & tampilan notifikasi, serta jadwal NotifWorker.
 */
public final class Notif {
  /**
   * This name is also used as the unique work name in schedule; prefs files and work names do not
   * collide.
   */
  static final String PREF = "vt_notif";
  static final String CH   = "vt_kabar";

  private Notif() {}

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
  }

  /** Saluran notif kabar (API 26+). */
  static void channel(Context c) {
    // Called on every show, so it must tolerate repeats; creating a channel whose id already
    // exists adds no second channel.
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel ch = new NotificationChannel(
          CH, "Kabar booking & pembayaran", NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("Booking baru, pembayaran, harga perjalanan, dana, dan poin");
      ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
          .createNotificationChannel(ch);
    }
  }

  /** Tampilkan notif yang membuka MainActivity saat diketuk. */
  static void show(Context c, int id, String judul, String isi) {
    channel(c);
    // NEW_TASK is needed because the Context may be a service or worker rather than an activity.
    Intent it = new Intent(c, MainActivity.class).addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Every notification from show uses request code 0 with the same Intent, so they all share one
    // PendingIntent.
    PendingIntent pi = PendingIntent.getActivity(c, 0, it,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // Notification.Builder(Context, channelId) hanya ada di API 26+.
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(c, CH)
        : new Notification.Builder(c);
    b.setSmallIcon(R.drawable.ic_notif)
        .setContentTitle(judul)
        .setContentText(isi)
        .setStyle(new Notification.BigTextStyle().bigText(isi))
        .setColor(0xFF179A45)
        .setAutoCancel(true)
        .setContentIntent(pi);
    // Without notification permission the post throws SecurityException, which is ignored, so the
    // caller never sees the failure.
    try {
      ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
          .notify(id, b.build());
    } catch (SecurityException ignored) {
      // izin notifikasi belum diberikan
    }
  }

  /** Seperti show(), tapi kalau url ada, ketukan notif membuka url tersebut. */
  static void showUrl(Context c, int id, String judul, String isi, String url) {
    // A null or empty URL falls back to show, so the tap opens the app instead.
    if (url == null || url.isEmpty()) { show(c, id, judul, isi); return; }
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel ch = new NotificationChannel(
          "vt_update", "Pembaruan aplikasi", NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("Pemberitahuan versi baru aplikasi Nusa Jaya");
      ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
          .createNotificationChannel(ch);
    }
    PendingIntent pi = PendingIntent.getActivity(c, 7,
        new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(c, "vt_update")
        : new Notification.Builder(c);
    b.setSmallIcon(R.drawable.ic_notif)
        .setContentTitle(judul)
        .setContentText(isi)
        .setStyle(new Notification.BigTextStyle().bigText(isi))
        .setColor(0xFF179A45)
        .setAutoCancel(true)
        .setContentIntent(pi);
    try {
      ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
          .notify(id, b.build());
    } catch (SecurityException ignored) {}
  }

  /**
   * Jadwalkan NotifWorker tiap 15 menit selama ada jaringan.
   * KEEP: jadwal yang sudah ada tidak diganti.
   */
  static void schedule(Context c) {
    Constraints cs = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();
    PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(
        NotifWorker.class, 15, TimeUnit.MINUTES)
        .setConstraints(cs)
        .build();
    // The unique name with KEEP means repeat calls leave the current schedule as is. 15 minutes is
    // the shortest period WorkManager allows.
    WorkManager.getInstance(c).enqueueUniquePeriodicWork(
        PREF, ExistingPeriodicWorkPolicy.KEEP, work);
  }
}
