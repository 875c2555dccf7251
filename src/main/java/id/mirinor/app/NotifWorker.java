/*
 * The periodic notification check that Notif.schedule enqueues while a user is logged in. The
 * stored "auth" config ({"api": url, "body": {...}}) is sent with action "cekNotif" through
 * LacakService.post; each item of data.notif whose ts sorts after "seen" is shown, "seen" moves
 * to the newest of them, and an open page is asked to reload.
 */
package id.mirinor.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pengecekan notif berkala: tampilkan kabar yang lebih baru dari penanda "seen".
 */
public class NotifWorker extends Worker {

  public NotifWorker(@NonNull Context c, @NonNull WorkerParameters p) {
    super(c, p);
  }

  @NonNull @Override public Result doWork() {
    Context c = getApplicationContext();
    SharedPreferences sp = Notif.prefs(c);
    String auth = sp.getString("auth", null);
    if (auth == null) return Result.success(); // belum login
    try {
      JSONObject cfg = new JSONObject(auth);
      JSONObject body = cfg.getJSONObject("body");
      body.put("action", "cekNotif");
      JSONObject data = LacakService.post(cfg.getString("api"), body.toString())
          .optJSONObject("data");
      JSONArray list = data == null ? null : data.optJSONArray("notif");
      // Same string order as markSeen: only items after the stored marker are new.
      String seen = sp.getString("seen", "");
      String baru = seen;
      for (int i = 0; list != null && i < list.length(); i++) {
        JSONObject n = list.getJSONObject(i);
        String ts = n.optString("ts");
        if (ts.compareTo(seen) <= 0) continue;
        Notif.showUrl(c, ts.hashCode(), n.optString("judul"), n.optString("isi"),
            n.optString("url"));
        if (ts.compareTo(baru) > 0) baru = ts;
      }
      if (!baru.equals(seen)) {
        sp.edit().putString("seen", baru).apply();
        MainActivity.segarkan();
      }
      return Result.success();
    } catch (Exception e) {
      return Result.retry(); // jaringan gagal / respon bukan JSON
    }
  }
}
