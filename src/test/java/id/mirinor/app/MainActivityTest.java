/*
 * Drives MainActivity under Robolectric through the shadow of its WebView. It covers the page
 * served from app assets, link handling, the file chooser, back navigation across recreation, the
 * VTNative JavaScript bridge, and the WorkManager schedule made at launch. The static helpers web,
 * bridge and request are shared with the other test classes, which reach the page and bridge the
 * same way. Each test builds its own activity, and results are read from shadows (last URL, last
 * evaluated JavaScript, started activities, notifications, permission requests), not from a
 * rendered page.
 */
package id.mirinor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The asset-host address the activity loads at launch; its WebViewClient serves it from the APK
   * assets.
   */
  static final String START = "https://appassets.androidplatform.net/assets/www/pemilik.html";

  /**
   * Relies on the layout the activity builds: the content view holds a FrameLayout whose first
   * child is the WebView. Changing that nesting breaks every test that uses this helper.
   */
  static WebView web(Activity a) {
    FrameLayout root = (FrameLayout) ((FrameLayout) a.findViewById(android.R.id.content)).getChildAt(0);
    return (WebView) root.getChildAt(0);
  }

  /**
   * The object registered under "VTNative"; tests call its methods directly instead of through
   * page JavaScript.
   */
  static MainActivity.Bridge bridge(Activity a) {
    return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("VTNative");
  }

  /**
   * A dynamic proxy whose every method returns the parsed Uri, so getUrl gives the given address;
   * only calls that expect a Uri back can use it.
   */
  static WebResourceRequest request(String url) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
  }

  @Test public void launchLoadsStartPageServedFromAssets() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = web(a);
    ShadowWebView sw = shadowOf(web);
    assertEquals(START, sw.getLastLoadedUrl());
    // The bar color is painted on the WebView's parent FrameLayout.
    assertEquals(BuildConfig.BAR_COLOR,
        ((ColorDrawable) ((FrameLayout) web.getParent()).getBackground()).getColor());
    // Asking the client for START must return the bundled HTML file, whose text mentions
    // window.VR.
    WebResourceResponse r = sw.getWebViewClient().shouldInterceptRequest(web, request(START));
    assertEquals("text/html", r.getMimeType());
    assertTrue(new String(r.getData().readAllBytes(), "UTF-8").contains("window.VR"));
  }

  @Test public void linksStayOnAssetHostOthersOpenOutsideOrToast() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = web(a);
    // false keeps a page on the asset host inside the WebView.
    assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
        request("https://appassets.androidplatform.net/assets/www/lain.html")));
    // true means the activity handled an outside address itself, by starting an ACTION_VIEW intent
    // for it.
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
        request("https://wa.me/62811")));
    Intent out = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("https://wa.me/62811", out.getDataString());

    // With checkActivities on, startActivity throws when nothing resolves the intent, which forces
    // the fallback toast.
    shadowOf(a.getApplication()).checkActivities(true); // no app handles the link
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
        request("https://wa.me/62811")));
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tidak ada aplikasi"));
  }

  /**
   * Minimal chooser params. A negative mode makes createIntent throw, so the test can reach the
   * branch where no chooser can be built.
   */
  static class Params extends WebChromeClient.FileChooserParams {
    final int mode;
    Params(int mode) { this.mode = mode; }
    @Override public Intent createIntent() {
      if (mode < 0) throw new IllegalStateException("no picker");
      return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    }
    @Override public int getMode() { return mode; }
    @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
  }

  @Test public void photoPickerAnswersThePageOnce() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = web(a);
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    List<Uri[]> got = new ArrayList<>();
    // Records each answer in order, so both the count and any nulls can be checked.
    ValueCallback<Uri[]> cb = got::add;
    Uri foto1 = Uri.parse("content://media/1");
    Uri foto2 = Uri.parse("content://media/2");

    // one picked file
    assertTrue(chrome.onShowFileChooser(web, cb, new Params(WebChromeClient.FileChooserParams.MODE_OPEN)));
    // The activity wraps the picker intent in a system chooser.
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // A single pick comes back through the result intent's data.
    shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(foto1));
    assertArrayEquals(new Uri[]{foto1}, got.get(0));

    // several, as ClipData
    chrome.onShowFileChooser(web, cb, new Params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
    chooser = shadowOf(a).getNextStartedActivity();
    // In multiple mode the inner intent carries EXTRA_ALLOW_MULTIPLE.
    Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(inner.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    ClipData clip = ClipData.newRawUri("foto", foto1);
    clip.addItem(new ClipData.Item(foto2));
    Intent many = new Intent();
    many.setClipData(clip);
    // Several picks come back as ClipData and reach the page in clip order.
    shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, many);
    assertArrayEquals(new Uri[]{foto1, foto2}, got.get(1));

    // an unanswered request is completed with null, then a cancel gives null
    chrome.onShowFileChooser(web, cb, new Params(WebChromeClient.FileChooserParams.MODE_OPEN));
    // Opening again while the first request is unanswered completes the old callback with null,
    // which is the third entry.
    chrome.onShowFileChooser(web, cb, new Params(WebChromeClient.FileChooserParams.MODE_OPEN));
    assertEquals(3, got.size());
    assertNull(got.get(2));
    // A cancel answers the open request with null, which is the fourth entry.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    assertEquals(4, got.size());
    assertNull(got.get(3));

    // a chooser that can't open: a toast, and the callback is not kept
    assertFalse(chrome.onShowFileChooser(web, cb, new Params(-1)));
    assertEquals("Tidak bisa membuka galeri.", ShadowToast.getTextOfLatestToast());
    // Nothing was kept from the failed open, so a later result reaches no callback and the count
    // stays at 4.
    a.onActivityResult(7, Activity.RESULT_CANCELED, null);
    assertEquals(4, got.size());
  }

  @Test public void backWalksHistoryAndRecreationRestoresIt() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    String kedua = "https://appassets.androidplatform.net/assets/www/kedua.html";
    // Fills the shadow history as page loads would, so START is first and kedua is current.
    shadowOf(web(c.get())).pushEntryToHistory(START); // what the engine records as pages load
    shadowOf(web(c.get())).pushEntryToHistory(kedua);

    // Recreation goes through save and restore of the WebView state.
    c.recreate();
    WebView web = web(c.get());
    assertEquals(kedua, web.getUrl());
    // canGoBack proves the saved history came back instead of a fresh load of START.
    assertTrue(web.canGoBack()); // the history is restored, not the start page loaded anew

    // The first back steps to START and keeps the activity. The second finds no history and
    // finishes it.
    c.get().onBackPressed();
    assertEquals(START, web.getUrl());
    assertFalse(c.get().isFinishing());
    c.get().onBackPressed();
    assertTrue(c.get().isFinishing());
  }

  @Test public void markSeenMovesForwardOnly() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The later marker goes first, then an earlier one; the comparison is by string, so the
    // earlier one is ignored.
    bridge(a).markSeen("2026-05-02 10:00");
    bridge(a).markSeen("2026-05-01 09:00");
    assertEquals("2026-05-02 10:00", Notif.prefs(a).getString("seen", null));
  }

  @Test public void notifyShowsNotificationWhoseTapRefreshesThePage() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    bridge(c.get()).notify("Booking baru", "Unit B 1234 dipesan");
    NotificationManager nm = c.get().getSystemService(NotificationManager.class);
    Notification n = shadowOf(nm).getAllNotifications().get(0);
    assertEquals(Notif.CH, n.getChannelId());
    assertEquals("Booking baru", n.extras.getString(Notification.EXTRA_TITLE));
    // The saved intent of the tap's PendingIntent targets MainActivity.
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

    // Delivering the tap as a new intent makes the activity call VR.onPush in the page, guarded so
    // a page without VR does nothing.
    c.newIntent(tap);
    assertEquals("window.VR&&VR.onPush&&VR.onPush()",
        shadowOf(web(c.get())).getLastEvaluatedJavascript());
  }

  @Test public void appFactsTokenAndNotificationPermission() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainActivity.Bridge b = bridge(a);
    assertEquals("pemilik", b.appFlavor());
    assertEquals(17, b.appVersion());
    // With no "fcm" preference the token is empty; once one is stored the bridge returns it.
    assertEquals("", b.getToken());
    Notif.prefs(a).edit().putString("fcm", "token-123").apply();
    assertEquals("token-123", b.getToken());

    // The shadow starts without POST_NOTIFICATIONS, so requestPermission asks for it with request
    // code 11.
    assertFalse(b.notifAllowed());
    b.requestPermission();
    assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(a).getLastRequestedPermission().requestedPermissions);
    assertEquals(11, shadowOf(a).getLastRequestedPermission().requestCode);

    // Once granted, notifAllowed is true and requestPermission asks for nothing.
    MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(granted).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(bridge(granted).notifAllowed());
    bridge(granted).requestPermission();
    assertNull(shadowOf(granted).getLastRequestedPermission());
  }

  @Test public void launchWhileLoggedInKeepsOneSchedule() throws Exception {
    // Must come before any activity is built, because launch touches WorkManager.
    NotifWorkerTest.initWorkManager();
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    WorkManager wm = WorkManager.getInstance(a);
    // With no "auth" stored, launch schedules nothing.
    assertTrue(wm.getWorkInfosForUniqueWork("vt_notif").get().isEmpty()); // logged out

    // Even an empty object counts as logged in for scheduling.
    Notif.prefs(a).edit().putString("auth", "{}").apply();
    Robolectric.buildActivity(MainActivity.class).setup();
    List<WorkInfo> first = wm.getWorkInfosForUniqueWork("vt_notif").get();
    assertEquals(1, first.size());
    Robolectric.buildActivity(MainActivity.class).setup();
    List<WorkInfo> again = wm.getWorkInfosForUniqueWork("vt_notif").get();
    // A second launch keeps the same work id still enqueued, so the existing unique work is kept,
    // not replaced.
    assertEquals(first.get(0).getId(), again.get(0).getId());
    assertEquals(WorkInfo.State.ENQUEUED, again.get(0).getState());
  }
}
