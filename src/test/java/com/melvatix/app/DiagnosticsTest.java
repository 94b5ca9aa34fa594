/*
 * Tests startup diagnostics end to end against the test server: consent, upload of a finished
 * report, a queue capped at eight in the startup_diagnostics preferences, retry backoff, expiry of
 * old entries, and reports of renderer loss. Each test starts as a new process, so
 * StartupDiagnostics is built afresh. The main looper is idled by hand so the app's posted work
 * and retry timers run.
 */
package com.melvatix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

  /**
   * Every upload is looked up on the server under this path.
   */
  private static final String ENDPOINT = AppConfig.WEB_ORIGIN + "/api/v1/app-startup-diagnostics";

  private StandInServer server;
  private Application context;
  private final ShadowLooper main = shadowOf(Looper.getMainLooper());

  @Before
  public void start() throws Exception {
    server = TestHost.newProcess();
    context = RuntimeEnvironment.getApplication();
  }

  private MainActivity launch() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * The bridge accepts consent only from the trusted host, so loadUrl first makes that the
   * WebView's current address.
   */
  private static void consentFromTrustedHost(MainActivity activity) {
    WebView webView = activity.findViewById(R.id.webView);
    webView.loadUrl("https://" + AppConfig.TRUSTED_PLAYBACK_HOST + "/settings");
    ((MainActivity.DiagnosticsConsent) shadowOf(webView).getJavascriptInterface("MelvatixApp"))
        .setDiagnosticsEnabled(true);
  }

  private static WebViewClient client(MainActivity activity) {
    return shadowOf((WebView) activity.findViewById(R.id.webView)).getWebViewClient();
  }

  private List<String> posted() {
    return server.posted(ENDPOINT);
  }

  private SharedPreferences prefs() {
    return context.getSharedPreferences("startup_diagnostics", 0);
  }

  /**
   * An empty JSON array under the queue key means every queued report has been delivered or
   * dropped.
   */
  private void awaitEmptyQueue() throws InterruptedException {
    TestHost.await(() -> "[]".equals(prefs().getString("queue", null)));
  }

  /** Queues a finished startup report with outcome "failed" and the given error code. */
  private static void failedStartup(StartupDiagnostics diagnostics, int errorCode) {
    // Starting a report and logging a failure finishes it at once, so each call adds one entry to
    // the queue.
    diagnostics.begin(SystemClock.elapsedRealtime());
    diagnostics.event("loading_failed", errorCode);
  }

  /** Waits for count posts, and a little longer to see that no more come. */
  private void awaitPosts(int count) throws InterruptedException {
    TestHost.await(() -> posted().size() >= count);
    // Once the count is reached, twenty rounds of a 10 ms sleep plus looper idling give an extra
    // post time to show up before the exact count is checked.
    for (int index = 0; index < 20; index++) {
      Thread.sleep(10);
      main.idle();
    }
    assertEquals(count, posted().size());
  }

  @Test
  public void aStartupWithConsentIsPostedAsReady() throws Exception {
    server.answer(ENDPOINT, 200);
    // Consent given in one activity still holds for the next launch, whose startup is the one
    // reported.
    consentFromTrustedHost(launch());
    MainActivity next = launch();
    WebView webView = next.findViewById(R.id.webView);
    client(next).onPageStarted(webView, AppConfig.WEB_HOME_URL, null);
    // Started then finished gives outcome ready, with the two events in that order.
    client(next).onPageFinished(webView, AppConfig.WEB_HOME_URL);

    awaitPosts(1);
    awaitEmptyQueue();
    JSONObject report = new JSONObject(posted().get(0));
    assertEquals("ready", report.getString("outcome"));
    assertEquals(BuildConfig.VERSION_NAME, report.getString("appVersion"));
    JSONArray events = report.getJSONArray("events");
    assertEquals("page_started", events.getJSONObject(0).getString("stage"));
    assertEquals("loading_dismissed", events.getJSONObject(1).getString("stage"));
  }

  @Test
  public void revokingConsentEmptiesTheQueueAndStopsUploads() throws Exception {
    // A 500 answer keeps the report queued after its first post, so the queue holds one entry.
    server.answer(ENDPOINT, 500);
    StartupDiagnostics diagnostics = StartupDiagnostics.get(context);
    diagnostics.setEnabled(true);
    failedStartup(diagnostics, -2);
    awaitPosts(1);
    assertEquals(1, new JSONArray(prefs().getString("queue", null)).length());

    // Turning consent off empties the queue at once. The later failure and resumePending post
    // nothing, so the count stays at one.
    diagnostics.setEnabled(false);
    assertEquals("[]", prefs().getString("queue", null));
    failedStartup(diagnostics, -2);
    diagnostics.resumePending();
    awaitPosts(1);
  }

  @Test
  public void atMostEightReportsAreKeptOldestDropped() throws Exception {
    server.answer(ENDPOINT, 500);
    StartupDiagnostics diagnostics = StartupDiagnostics.get(context);
    diagnostics.setEnabled(true);
    // Ten failures with codes 0 to 9 against a cap of eight drop codes 0 and 1, which leaves code
    // 2 as the oldest entry.
    for (int code = 0; code < 10; code++) {
      failedStartup(diagnostics, code);
    }
    JSONArray queue = new JSONArray(prefs().getString("queue", null));
    assertEquals(8, queue.length());
    assertEquals(2, queue.getJSONObject(0).getJSONObject("report").getJSONArray("events")
        .getJSONObject(0).getInt("errorCode"));
  }

  @Test
  public void failedPostsBackOffStopAfterFourAndResumeWhile400And413AreDelivered()
      throws Exception {
    server.answer(ENDPOINT, 503);
    StartupDiagnostics diagnostics = StartupDiagnostics.get(context);
    diagnostics.setEnabled(true);
    failedStartup(diagnostics, -2);
    // Backoff grows by 15 s per failure: after failure n the next post is due 15·n s later (15,
    // 30, 45 s). Idling one second short shows n posts, and one more second lets post n+1 go out.
    for (int failure = 1; failure < 4; failure++) {
      // A zero next-task time means the background post has not yet scheduled its retry.
      TestHost.await(() -> !main.getNextScheduledTaskTime().isZero());
      main.idleFor(Duration.ofSeconds(15L * failure - 1));
      assertEquals(failure, posted().size());
      main.idleFor(Duration.ofSeconds(1));
    }
    // After the fourth failure nothing more is scheduled, so even an hour of idling leaves four
    // posts.
    awaitPosts(4);
    main.idleFor(Duration.ofHours(1));
    awaitPosts(4);

    // resumePending restarts delivery. A 400 answer counts as delivered, and so does 413 for the
    // next report, so the queue ends empty.
    server.answer(ENDPOINT, 400);
    diagnostics.resumePending();
    awaitPosts(5);
    server.answer(ENDPOINT, 413);
    failedStartup(diagnostics, -2);
    awaitEmptyQueue();
    awaitPosts(6);
  }

  @Test
  public void aNewStartDropsOldReportsAndQueuesTheUnfinishedDraftAsInterrupted()
      throws Exception {
    server.answer(ENDPOINT, 200);
    // An entry created 25 hours ago is dropped on the next start rather than posted.
    JSONObject old = new JSONObject()
        .put("createdAt", System.currentTimeMillis() - 25L * 60 * 60 * 1000)
        .put("report", new JSONObject().put("id", "old"));
    prefs().edit()
        .putBoolean("enabled", true)
        .putString("queue", new JSONArray().put(old).toString())
        .commit();
    StartupDiagnostics.get(context).begin(SystemClock.elapsedRealtime());
    // The draft is left open with no outcome, as if the process died during startup.
    StartupDiagnostics.get(context).event("page_started", null);

    // Clearing the singleton acts as a restart. Getting StartupDiagnostics again queues the open
    // draft as interrupted and posts only that draft.
    TestHost.newProcess();
    server.answer(ENDPOINT, 200);
    StartupDiagnostics.get(context);
    awaitPosts(1);
    JSONObject report = new JSONObject(posted().get(0));
    assertEquals("interrupted", report.getString("outcome"));
    assertEquals("page_started", report.getJSONArray("events").getJSONObject(0).getString("stage"));
  }

  @Test
  public void aRendererLossAfterStartupMakesARuntimeReportOnlyWithConsent() throws Exception {
    server.answer(ENDPOINT, 200);
    MainActivity activity = launch();
    // The first loss happens without consent and posts nothing. Consent is given before the second
    // loss, so exactly one runtime report arrives.
    for (int loss = 0; loss < 2; loss++) {
      WebView webView = activity.findViewById(R.id.webView);
      client(activity).onPageFinished(webView, AppConfig.WEB_HOME_URL);
      if (loss == 1) {
        consentFromTrustedHost(activity);
      }
      client(activity).onRenderProcessGone(webView, TestHost.rendererGone(true));
    }
    awaitPosts(1);
    JSONObject report = new JSONObject(posted().get(0));
    assertEquals("runtime", report.getString("phase"));
    assertEquals("failed", report.getString("outcome"));
    // False matches the playback object built in onRenderProcessGone while no video was
    // fullscreen.
    assertEquals(false, report.getJSONObject("playback").getBoolean("fullscreen"));
    JSONObject loss = report.getJSONArray("events").getJSONObject(0);
    assertEquals("renderer_gone", loss.getString("stage"));
    assertEquals(1, loss.getInt("errorCode"));
  }
}
