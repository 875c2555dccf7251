/*
 * Hosts one WebView that loads bundled pages from the APK assets under a fixed https host. Links
 * to that host stay inside the WebView, and other links open in outside apps. File inputs use a
 * system chooser, with the result returned through onActivityResult. The page reaches native code
 * through the "VTNative" Bridge: it can store auth and schedule the Notif worker, show local
 * notifications, read the FCM token and start or stop LacakService. The static aktif field lets
 * segarkan call the page's VR.onPush hook from outside. A tracking request that still needs
 * permission is held in pendingTrack until onRequestPermissionsResult with code 21.
 */
package id.mirinor.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

/**
 * Pembungkus WebView. Halaman dimuat dari assets lokal lewat WebViewAssetLoader
 * di origin https://appassets.androidplatform.net.
 *
 * Jembatan JS "VTNative" menyediakan:
 *   - penyimpanan autentikasi & penjadwalan pengecekan notif berkala
 *   - notifikasi lokal dan token FCM
 *   - berbagi lokasi ke pengelola
 */
public class MainActivity extends Activity {

  /**
   * Used both as the asset loader's domain and as the test for which links stay inside the
   * WebView.
   */
  private static final String HOST = "appassets.androidplatform.net";
  private static final int    PICK = 7; // requestCode file chooser
  // Activity yang sedang hidup atau null — dipakai segarkan() saat ada push.
  static MainActivity aktif = null;

  private WebView web;
  /**
   * The pending chooser callback. It must be answered exactly once, with results or null, then
   * cleared.
   */
  private ValueCallback<Uri[]> fileCb;
  private String pendingTrack; // config lacak yang menunggu hasil permintaan izin lokasi

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Wadah berwarna bar supaya area di balik system bar berwarna sama
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(BuildConfig.BAR_COLOR);

    web = new WebView(this);
    root.addView(web);
    setContentView(root);
    getWindow().setStatusBarColor(BuildConfig.BAR_COLOR);
    if (Build.VERSION.SDK_INT >= 30) {
      // Gambar sampai ke tepi layar; padding wadah mengikuti insets system bar & keyboard.
      getWindow().setDecorFitsSystemWindows(false);
      // Pads the container by the system bar and keyboard insets, so page content never sits under
      // the bars or the IME. Returning CONSUMED stops them from reaching the WebView.
      root.setOnApplyWindowInsetsListener((v, ins) -> {
        Insets bars = ins.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsets.CONSUMED;
      });
    }

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setAllowFileAccess(false);      // aset dilayani lewat WebViewAssetLoader, bukan file://
    s.setMediaPlaybackRequiresUserGesture(true);

    // Layani assets di https://appassets.androidplatform.net/assets/...
    final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
        .setDomain(HOST)
        .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
        .build();

    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(
          WebView view, WebResourceRequest req) {
        return loader.shouldInterceptRequest(req.getUrl()); // null → dimuat seperti biasa
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Uri u = req.getUrl();
        // The WebView keeps only links on the asset host; any other scheme or host goes to
        // openExternal, and true blocks the load here.
        if (HOST.equals(u.getHost())) return false; // halaman sendiri tetap di WebView
        openExternal(u);    // tautan lain dibuka aplikasi luar
        return true;
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                                 FileChooserParams params) {
        // An earlier request that was never answered is completed with null before the new
        // callback replaces it.
        if (fileCb != null) { fileCb.onReceiveValue(null); }
        fileCb = cb;
        try {
          Intent it = params.createIntent();
          // In multiple mode the picked items come back as ClipData, which onActivityResult reads
          // first.
          if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
          }
          startActivityForResult(Intent.createChooser(it, "Pilih foto unit"), PICK);
          return true;
        } catch (Exception e) {
          // Returning false means the chooser was not shown, so the callback is dropped and never
          // invoked.
          fileCb = null;
          Toast.makeText(MainActivity.this, "Tidak bisa membuka galeri.", Toast.LENGTH_LONG).show();
          return false;
        }
      }
    });

    // Bridge methods run on a WebView background thread, which is why the ones that touch UI or
    // permissions post to runOnUiThread.
    web.addJavascriptInterface(new Bridge(), "VTNative");

    // Siapkan saluran notif; kalau sudah login, pastikan worker notif terjadwal.
    Notif.channel(this);
    // A stored "auth" value means the user is logged in; schedule uses KEEP, so calling it on
    // every launch keeps the existing period.
    if (Notif.prefs(this).getString("auth", null) != null) Notif.schedule(this);

    aktif = this;
    ambilToken();

    // Restoring the saved state brings back the page history; only a fresh launch loads the start
    // page from BuildConfig.
    if (state != null) {
      web.restoreState(state);    // pulihkan riwayat halaman
    } else {
      web.loadUrl("https://" + HOST + "/assets/www/" + BuildConfig.START_PAGE);
    }
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if (req == PICK && fileCb != null) {
      Uri[] hasil = null;
      if (res == RESULT_OK && data != null) {
        // ClipData is checked first because a multiple selection fills it and may leave getData
        // null.
        if (data.getClipData() != null) {           // pilih multiple
          int n = data.getClipData().getItemCount();
          hasil = new Uri[n];
          for (int i = 0; i < n; i++) hasil[i] = data.getClipData().getItemAt(i).getUri();
        } else if (data.getData() != null) {         // pilih tunggal
          hasil = new Uri[]{ data.getData() };
        }
      }
      // A cancel or empty result sends null, which the WebView treats as no files chosen; clearing
      // the field lets the next chooser start.
      fileCb.onReceiveValue(hasil);
      fileCb = null;
    }
  }

  /** Ambil token FCM ke prefs dan langganan topik push. */
  private void ambilToken() {
    try {
      // The token arrives asynchronously, so the bridge's getToken returns "" until this listener
      // has stored it under "fcm".
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(t -> {
        if (t.isSuccessful() && t.getResult() != null) {
          Notif.prefs(this).edit().putString("fcm", t.getResult()).apply();
        }
      });
      FirebaseMessaging.getInstance().subscribeToTopic("vt_pemilik");
      FirebaseMessaging.getInstance().subscribeToTopic("vt_semua");
    } catch (Exception e) { /* Firebase tidak tersedia; aplikasi tetap jalan */ }
  }

  /** Minta halaman memuat ulang data setelah ada push. */
  static void segarkan() {
    // The field is copied to a local so a concurrent onDestroy that clears aktif cannot null it
    // between the check and the use.
    final MainActivity a = aktif;
    if (a == null || a.web == null) return;
    // Each name is tested first, so a page without VR.onPush ignores the call without a JS error.
    a.runOnUiThread(() -> a.web.evaluateJavascript(
        "window.VR&&VR.onPush&&VR.onPush()", null));
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A new Intent delivered to the running instance, such as a notification tap, makes the page
    // reload its data.
    segarkan();
  }

  @Override protected void onDestroy() {
    // Only this instance clears aktif, so destroying an old instance never unregisters a newer
    // one.
    if (aktif == this) aktif = null;
    super.onDestroy();
  }

  private void openExternal(Uri u) {
    try {
      // Throws when no app handles the URI; the catch shows a toast instead of crashing.
      startActivity(new Intent(Intent.ACTION_VIEW, u));
    } catch (Exception e) {
      Toast.makeText(this,
          "Tidak ada aplikasi untuk membuka tautan ini. Pastikan WhatsApp terpasang.",
          Toast.LENGTH_LONG).show();
    }
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // Pairs with restoreState in onCreate so the page history survives recreation.
    web.saveState(out);
  }

  @Override public void onBackPressed() {
    // Back moves through the page history first and leaves the activity only when there is none.
    if (web.canGoBack()) web.goBack(); else super.onBackPressed();
  }

  /** Jembatan JS "VTNative" untuk halaman. */
  class Bridge {
    /**
     * Storing auth and scheduling together starts the periodic worker at login.
     */
    @JavascriptInterface public void setAuth(String json) {
      Notif.prefs(MainActivity.this).edit().putString("auth", json).apply();
      Notif.schedule(MainActivity.this);
    }
    @JavascriptInterface public void markSeen(String ts) {
      String lama = Notif.prefs(MainActivity.this).getString("seen", "");
      // The value only moves forward: ts is stored when it sorts after the stored one as a string,
      // and the empty default lets any non-empty ts through.
      if (ts != null && ts.compareTo(lama) > 0)
        Notif.prefs(MainActivity.this).edit().putString("seen", ts).apply();
    }
    @JavascriptInterface public void notify(String judul, String isi) {
      // The current time cut to an int gives each call its own id, so notifications do not replace
      // one another.
      Notif.show(MainActivity.this, (int) System.currentTimeMillis(), judul, isi);
    }
    /** Varian aplikasi, supaya halaman bisa membedakan app pemilik dari varian lain. */
    @JavascriptInterface public String appFlavor() { return BuildConfig.FLAVOR; }
    /** Token FCM yang tersimpan, atau "" kalau belum ada. */
    @JavascriptInterface public String getToken() {
      return Notif.prefs(MainActivity.this).getString("fcm", "");
    }
    /** Apakah notifikasi diizinkan (Android 13+ butuh izin POST_NOTIFICATIONS). */
    @JavascriptInterface public boolean notifAllowed() {
      // Below API 33 there is no runtime notification permission, so the result is always true
      // there.
      return Build.VERSION.SDK_INT < 33
          || checkSelfPermission("android.permission.POST_NOTIFICATIONS")
              == PackageManager.PERMISSION_GRANTED;
    }

    // ── Berbagi lokasi ke pengelola ─────────────────────────

    /** Apakah servis lacak sedang berjalan dengan config tersimpan. */
    @JavascriptInterface public boolean isTracking() {
      // Requires both the running flag and a stored config, so a stopped config reads as not
      // tracking even before onDestroy.
      return LacakService.jalan && Notif.prefs(MainActivity.this).getString("lacak", null) != null;
    }
    /** Mulai berbagi lokasi dengan config JSON; minta izin lokasi dulu kalau belum ada. */
    @JavascriptInterface public void startTrack(String json) {
      // Posted to the UI thread because the permission check and request must run on the activity.
      MainActivity.this.runOnUiThread(() -> {
        if (MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
          LacakService.mulai(MainActivity.this, json);
        } else {
          // Only one request waits at a time; a second call before the result replaces the held
          // config.
          pendingTrack = json; // dilanjutkan di onRequestPermissionsResult
          List<String> perlu = new ArrayList<>();
          perlu.add(Manifest.permission.ACCESS_FINE_LOCATION);
          perlu.add(Manifest.permission.ACCESS_COARSE_LOCATION);
          if (Build.VERSION.SDK_INT >= 33) perlu.add("android.permission.POST_NOTIFICATIONS");
          // Code 21 is what onRequestPermissionsResult matches. On API 33+ notification permission
          // is asked too, so the tracking notification can appear.
          MainActivity.this.requestPermissions(perlu.toArray(new String[0]), 21);
        }
      });
    }

    /** Hentikan berbagi lokasi. */
    @JavascriptInterface public void stopTrack() {
      MainActivity.this.runOnUiThread(() -> LacakService.henti(MainActivity.this));
    }

    /** Kode versi aplikasi. */
    @JavascriptInterface public int appVersion() { return BuildConfig.VERSION_CODE; }

    @JavascriptInterface public void requestPermission() {
      // Code 11 has no handler in onRequestPermissionsResult; the page learns the outcome by
      // calling notifAllowed again.
      if (Build.VERSION.SDK_INT >= 33
          && checkSelfPermission("android.permission.POST_NOTIFICATIONS")
              != PackageManager.PERMISSION_GRANTED) {
        MainActivity.this.runOnUiThread(() ->
          requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 11));
      }
    }
  }

  @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
    super.onRequestPermissionsResult(code, p, r);
    if (code == 21 && pendingTrack != null) {
      // Either fine or coarse grant is accepted here, while startTrack's direct path checks only
      // fine location.
      boolean okLoc = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED
        || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
          == PackageManager.PERMISSION_GRANTED;
      if (okLoc) {
        LacakService.mulai(this, pendingTrack);
        if (web != null) web.evaluateJavascript(
          "window.VR&&VR.toast&&VR.toast('Lokasi mulai dibagikan ke pengelola.')", null);
      } else if (web != null) {
        web.evaluateJavascript(
          "window.VR&&VR.toast&&VR.toast('Izin lokasi ditolak. Buka Pengaturan HP > Aplikasi > izinkan Lokasi.',true)",
          null);
      }
      // Cleared whether granted or not, so a later result with code 21 cannot start tracking
      // again.
      pendingTrack = null;
    }
  }
}
