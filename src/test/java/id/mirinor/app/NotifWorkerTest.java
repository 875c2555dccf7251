/*
 * Tests the periodic notification check. WorkManager gets a synchronous executor, so queued work
 * runs on the test thread as soon as the test driver marks its constraints and period as met. One
 * test logs in through the bridge, lets the scheduled worker hit a TestServer, and checks which
 * items became notifications, where their taps lead, the new "seen" marker and the page reload.
 * The other test runs the worker directly to check the logged-out and server-error results.
 */
package id.mirinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifWorkerTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  /** Robolectric does not start the manifest's InitializationProvider. */
  static void initWorkManager() {
    // The synchronous executor makes work run inline, so results can be asserted right after the
    // driver calls.
    WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
  }

  @Before public void setUp() {
    initWorkManager();
  }

  static String auth(TestServer s) {
    // The body token must show up in the posted request next to action "cekNotif".
    return "{\"api\":\"" + s.url("/api") + "\",\"body\":{\"token\":\"abc\"}}";
  }

  @Test public void loginSchedulesCheckThatShowsWhatIsNew() throws Exception {
    try (TestServer s = new TestServer()) {
      // Three items: the first is before "seen" and is skipped, the other two are after it. The
      // newest is the middle item, so "seen" must move to it even though it is not last in the
      // array.
      s.reply = "{\"data\":{\"notif\":["
          + "{\"ts\":\"2026-05-01 08:00\",\"judul\":\"Lama\",\"isi\":\"sudah dilihat\"},"
          + "{\"ts\":\"2026-05-03 09:00\",\"judul\":\"Booking baru\",\"isi\":\"Unit B 1\"},"
          + "{\"ts\":\"2026-05-02 07:00\",\"judul\":\"Versi baru\",\"isi\":\"Perbarui\","
          + "\"url\":\"https://example.org/unduh\"}]}}";
      Notif.prefs(ctx).edit().putString("seen", "2026-05-01 12:00").apply();
      Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
      // setAuth stores the config and enqueues unique work "vt_notif", whose id is read back
      // below.
      MainActivityTest.bridge(a).setAuth(auth(s));

      UUID id = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("vt_notif").get()
          .get(0).getId();
      // Marking constraints and then the period delay as met runs the worker once, now.
      WorkManagerTestInitHelper.getTestDriver(ctx).setAllConstraintsMet(id);
      WorkManagerTestInitHelper.getTestDriver(ctx).setPeriodDelayMet(id);

      assertEquals(1, s.requests.size());
      JSONObject sent = new JSONObject(s.requests.get(0).substring("POST /api ".length()));
      assertEquals("cekNotif", sent.getString("action"));
      assertEquals("abc", sent.getString("token"));

      List<Notification> shown = shadowOf(ctx.getSystemService(NotificationManager.class))
          .getAllNotifications();
      assertEquals(2, shown.size());
      for (Notification n : shown) {
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The item with a url goes to the "vt_update" channel and its tap opens that address; the
        // others use Notif.CH and open MainActivity.
        if ("Versi baru".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
          assertEquals("vt_update", n.getChannelId());
          assertEquals("https://example.org/unduh", tap.getDataString());
        } else {
          assertEquals(Notif.CH, n.getChannelId());
          assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        }
      }
      // The stored marker is now the newest shown item, and the open page was asked to reload.
      assertEquals("2026-05-03 09:00", Notif.prefs(ctx).getString("seen", null));
      assertEquals("window.VR&&VR.onPush&&VR.onPush()",
          shadowOf(MainActivityTest.web(a)).getLastEvaluatedJavascript());
    }
  }

  ListenableWorker.Result run() {
    // Builds the worker outside WorkManager, so doWork runs once with no schedule.
    return ((NotifWorker) TestListenableWorkerBuilder.from(ctx, NotifWorker.class).build()).doWork();
  }

  @Test public void loggedOutSendsNothingAndServerErrorRetries() throws Exception {
    try (TestServer s = new TestServer()) {
      // No "auth" means success with no request, so logged-out checks end quietly.
      assertEquals(ListenableWorker.Result.success(), run());
      assertTrue(s.requests.isEmpty());

      Notif.prefs(ctx).edit().putString("auth", auth(s)).apply();
      // A 500 answer sends doWork into its catch: the request was made once and the result is
      // retry.
      s.status = 500;
      assertEquals(ListenableWorker.Result.retry(), run());
      assertEquals(1, s.requests.size());
    }
  }
}
