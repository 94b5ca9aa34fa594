/*
 * Builds a report for each startup, with timed stage events and the app, SDK and WebView versions,
 * and uploads it as JSON to the web origin's diagnostics endpoint only while a stored consent flag
 * is on. The open report is the draft, stored in SharedPreferences as it changes. A terminal
 * event, or the next begin, moves the draft into a queue capped at eight entries. flush posts the
 * head of that queue, one request at a time, on a single worker thread and handles the result back
 * on the main looper. Revoking consent raises a generation counter, clears the queue and draft,
 * and disconnects any request in flight.
 */
package com.melvatix.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StartupDiagnostics {

  /**
   * The endpoint lives under the same origin as AppConfig.WEB_ORIGIN.
   */
  private static final String ENDPOINT = AppConfig.WEB_ORIGIN + "/api/v1/app-startup-diagnostics";
  /**
   * 24*60*60*1000 = 86,400,000 ms; flush drops queued reports created more than a day ago without
   * sending them.
   */
  private static final long MAX_AGE_MS = 24 * 60 * 60 * 1000;
  /**
   * finish removes the oldest entries until at most eight remain.
   */
  private static final int QUEUE_LIMIT = 8;

  /**
   * The instance holds only the application context, which outlives every activity.
   */
  @SuppressLint("StaticFieldLeak")
  private static StartupDiagnostics instance;

  private final Handler main = new Handler(Looper.getMainLooper());
  private final SharedPreferences prefs;
  private final ConnectivityManager connectivity;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * One shared Runnable, so removeCallbacks can cancel a pending retry before another is
   * scheduled.
   */
  private final Runnable retry = this::flush;
  private JSONArray queue;
  private JSONObject draft;
  private ConnectivityManager.NetworkCallback networkCallback;
  private boolean enabled;
  /**
   * Lets rendererGone open a new report after startup; it is read from storage only when enabled
   * is true, and setEnabled sets it together with enabled.
   */
  private boolean runtimeEnabled;
  private boolean sending;
  private int failures;
  /**
   * Volatile because upload reads it on the worker thread while setEnabled changes it on the
   * caller's thread.
   */
  private volatile int consentGeneration;
  private long started;

  /**
   * Created lazily, without synchronization, from the application context.
   */
  static StartupDiagnostics get(Context context) {
    if (instance == null) {
      instance = new StartupDiagnostics(context.getApplicationContext());
    }
    return instance;
  }

  private StartupDiagnostics(Context context) {
    prefs = context.getSharedPreferences("startup_diagnostics", Context.MODE_PRIVATE);
    connectivity = context.getSystemService(ConnectivityManager.class);
    // Consent defaults to off.
    enabled = prefs.getBoolean("enabled", false);
    runtimeEnabled = enabled && prefs.getBoolean("runtime_enabled", false);
    try {
      // A stored queue that fails to parse is replaced by an empty one.
      queue = new JSONArray(prefs.getString("queue", "[]"));
    } catch (JSONException error) {
      queue = new JSONArray();
    }
    if (enabled) {
      try {
        // An unparsable draft becomes null and is discarded below. A valid one is finished, which
        // also starts an upload from inside the constructor.
        draft = new JSONObject(prefs.getString("draft", "{}"));
      } catch (JSONException error) {
        draft = null;
      }
      if (draft != null && draft.has("report")) {
        // A surviving draft comes from a run that never completed; queue it as interrupted.
        finish("interrupted");
      } else {
        draft = null;
      }
    } else {
      // Without consent, any stored queue is wiped, and the wipe is written back at once.
      queue = new JSONArray();
      persist();
    }
  }

  boolean enabled() {
    return enabled;
  }

  void setEnabled(boolean value) {
    // An unchanged value returns early, so repeated calls neither bump the generation nor register
    // a second network callback.
    if (enabled == value) {
      return;
    }
    enabled = value;
    runtimeEnabled = value;
    if (!value) {
      // Revoking consent stops collection and uploads at once. An in-flight POST is disconnected
      // and its callback carries an obsolete generation, so it cannot edit the queue afterwards.
      consentGeneration++;
      main.removeCallbacks(retry);
      if (networkCallback != null) {
        try {
          connectivity.unregisterNetworkCallback(networkCallback);
        } catch (RuntimeException ignored) {
          // Thrown when the callback is no longer registered.
        }
        networkCallback = null;
      }
      // The volatile field is read once, so the worker cannot clear it between the null check and
      // disconnect().
      HttpURLConnection active = connection;
      if (active != null) {
        active.disconnect();
      }
      draft = null;
      queue = new JSONArray();
    } else {
      // Enabling only starts network watching; no report exists until the next begin.
      watchNetwork();
    }
    persist();
  }

  /**
   * Closes any leftover draft as interrupted and starts a report with a 32-character hex id (a
   * UUID without dashes) and a UTC timestamp. The new draft is not stored until its first event
   * persists it.
   */
  void begin(long elapsedRealtime) {
    if (!enabled) {
      return;
    }
    watchNetwork();
    if (draft != null) {
      finish("interrupted");
    }
    long now = System.currentTimeMillis();
    started = elapsedRealtime;
    try {
      // A new formatter is built on each call rather than shared.
      SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
      date.setTimeZone(TimeZone.getTimeZone("UTC"));
      JSONObject report =
          new JSONObject()
              .put("id", UUID.randomUUID().toString().replace("-", ""))
              .put("appVersion", BuildConfig.VERSION_NAME)
              .put("androidSdk", Build.VERSION.SDK_INT)
              .put("startedAt", date.format(new Date(now)))
              .put("events", new JSONArray());
      // createdAt is wall-clock time for the one-day age check, while started uses elapsedRealtime
      // for event offsets.
      draft = new JSONObject().put("createdAt", now).put("report", report);
    } catch (JSONException error) {
      draft = null;
    }
    resumePending();
  }

  /**
   * Adds the Android System WebView provider version to the active startup report.
   */
  void webViewInitialized() {
    // WebView.getCurrentWebViewPackage exists only from API 26 (O).
    if (draft == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    try {
      PackageInfo webView = WebView.getCurrentWebViewPackage();
      // The version is stored only if it is 1 to 48 characters of digits, dots and hyphens;
      // "120.0.6099.230" passes, and anything with letters is skipped.
      if (webView != null && webView.versionName != null && webView.versionName.matches("[0-9.\\-]{1,48}")) {
        draft.getJSONObject("report").put("webViewVersion", webView.versionName);
      }
    } catch (RuntimeException | JSONException ignored) {
      // Diagnostics must never affect the startup path.
    }
  }

  void event(String stage, Integer errorCode) {
    // A local copy is used because finish sets the draft field to null.
    JSONObject current = draft;
    if (current == null) {
      return;
    }
    try {
      JSONArray events = current.getJSONObject("report").getJSONArray("events");
      // At most 32 events are recorded, but a terminal stage still finishes the report after the
      // cap is reached.
      if (events.length() < 32) {
        JSONObject entry =
            new JSONObject()
                .put("stage", stage)
                .put("elapsedMs", Math.min(120000L, SystemClock.elapsedRealtime() - started));
        if (errorCode != null) {
          entry.put("errorCode", errorCode);
        }
        events.put(entry);
      }
      // Terminal stages map to an outcome and queue the report. Any other stage stores the draft,
      // so a run killed mid-startup is later queued as interrupted.
      switch (stage) {
        case "loading_dismissed":
          finish("ready");
          break;
        case "loading_cancelled":
          finish("interrupted");
          break;
        case "loading_timeout":
          finish("timeout");
          break;
        case "loading_failed":
        case "renderer_gone":
          finish("failed");
          break;
        default:
          persist();
      }
    } catch (JSONException ignored) {
      // Diagnostics must never affect a healthy WebView session.
    }
  }

  /** Records an unexpected renderer loss even when it happens after the startup handoff. */
  void rendererGone(boolean crashed, int rendererPriority, JSONObject playback) {
    if (!enabled) {
      return;
    }
    // When no startup report is open, a report is opened only with runtime consent and tagged
    // phase "runtime" with the playback details. begin can still leave the draft null, hence the
    // second check.
    if (draft == null) {
      if (!runtimeEnabled) {
        return;
      }
      begin(SystemClock.elapsedRealtime());
      webViewInitialized();
      if (draft != null) {
        try {
          draft
              .getJSONObject("report")
              .put("phase", "runtime")
              .put("playback", playback);
        } catch (JSONException ignored) {
          // The renderer-loss event remains enough evidence if metadata cannot be attached.
        }
      }
    }
    if (draft == null) {
      return;
    }
    // Only priorities 0 to 2 are recorded; any other value is left out.
    if (rendererPriority >= 0 && rendererPriority <= 2) {
      try {
        draft.getJSONObject("report").put("rendererPriority", rendererPriority);
      } catch (JSONException ignored) {
        // The renderer-loss event is still useful without the priority value.
      }
    }
    // The error code is 1 for a crash and 0 otherwise, and renderer_gone finishes the report as
    // failed.
    event("renderer_gone", crashed ? 1 : 0);
  }

  void resumePending() {
    if (!enabled) {
      return;
    }
    // Clearing the failure count reopens uploads after flush stopped at four consecutive failures.
    failures = 0;
    main.removeCallbacks(retry);
    flush();
  }

  private void watchNetwork() {
    // Registers at most once; a null ConnectivityManager leaves watching off.
    if (connectivity == null || networkCallback != null) {
      return;
    }
    ConnectivityManager.NetworkCallback callback =
        new ConnectivityManager.NetworkCallback() {
          @Override
          public void onAvailable(Network network) {
            main.post(
                () -> {
                  // onAvailable runs off the main thread, so the resume is posted to the main
                  // looper. The identity check ignores a callback that was unregistered when
                  // consent was revoked.
                  if (networkCallback == this) {
                    resumePending();
                  }
                });
          }
        };
    try {
      connectivity.registerDefaultNetworkCallback(callback);
      networkCallback = callback;
    } catch (RuntimeException ignored) {
      // A failed registration leaves network watching off.
    }
  }

  /**
   * Callers reach this only with a non-null draft. A report with no events is discarded. With nine
   * queued entries, index 0 is removed to get back to eight.
   */
  private void finish(String outcome) {
    try {
      JSONObject report = draft.getJSONObject("report");
      if (report.getJSONArray("events").length() > 0) {
        report.put("outcome", outcome);
        queue.put(draft);
      }
    } catch (JSONException ignored) {
      // A malformed draft is dropped.
    }
    draft = null;
    while (queue.length() > QUEUE_LIMIT) {
      queue.remove(0);
    }
    persist();
    flush();
  }

  /**
   * Flags, queue and draft are all rewritten on each call; apply() writes asynchronously.
   */
  private void persist() {
    SharedPreferences.Editor editor =
        prefs
            .edit()
            .putBoolean("enabled", enabled)
            .putBoolean("runtime_enabled", runtimeEnabled)
            .putString("queue", queue.toString());
    if (draft == null) {
      editor.remove("draft");
    } else {
      editor.putString("draft", draft.toString());
    }
    editor.apply();
  }

  private void flush() {
    // After four consecutive failures nothing is sent until resumePending clears the count.
    if (!enabled || sending || failures >= 4) {
      return;
    }
    long oldest = System.currentTimeMillis() - MAX_AGE_MS;
    // Head entries that are not objects, lack a report, or are older than a day are dropped; a
    // missing createdAt reads as 0 and always counts as expired.
    while (queue.length() > 0) {
      JSONObject item = queue.optJSONObject(0);
      if (item != null && item.optLong("createdAt") >= oldest && item.optJSONObject("report") != null) {
        break;
      }
      queue.remove(0);
      persist();
    }
    if (queue.length() == 0) {
      return;
    }
    JSONObject item = queue.optJSONObject(0);
    // Only the report is sent; the createdAt wrapper stays local.
    byte[] body = item.optJSONObject("report").toString().getBytes(StandardCharsets.UTF_8);
    // Compared before and after the POST so that a revoked consent discards the result.
    int generation = consentGeneration;
    // While sending is true, further flush calls return, so only one upload runs at a time.
    sending = true;
    worker.execute(
        () -> {
          boolean accepted = upload(body, generation);
          main.post(
              () -> {
                sending = false;
                // If consent changed during the upload, the result is ignored; flush then stops if
                // consent is off, or starts over on the new queue.
                if (generation != consentGeneration) {
                  flush();
                  return;
                }
                if (accepted) {
                  for (int index = 0; index < queue.length(); index++) {
                    // The entry is found by identity because trimming or expiry may have moved it.
                    // If it has already been removed, nothing is deleted.
                    if (queue.optJSONObject(index) == item) {
                      queue.remove(index);
                      break;
                    }
                  }
                  persist();
                  failures = 0;
                  flush();
                } else if (++failures < 4) {
                  main.removeCallbacks(retry);
                  main.postDelayed(retry, 15000L * failures);
                }
              });
        });
  }

  /**
   * Written by the worker and read by setEnabled, hence volatile.
   */
  private volatile HttpURLConnection connection;

  private boolean upload(byte[] body, int generation) {
    try {
      // Track the connection so revoking consent can disconnect an upload that is already
      // waiting on the network.
      connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
      // Checked again after opening, so a revocation that lands before the request is sent stops
      // it here.
      if (generation != consentGeneration) {
        return false;
      }
      // Redirects are not followed; a 3xx status falls outside the accepted codes and counts as a
      // failure.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(6000);
      connection.setReadTimeout(6000);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setDoOutput(true);
      // A fixed length sends the body with a Content-Length header instead of buffering it first.
      connection.setFixedLengthStreamingMode(body.length);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body);
      }
      int status = connection.getResponseCode();
      // 400 and 413 count as delivered so the report is not retried.
      return (status >= 200 && status < 300) || status == 400 || status == 413;
    } catch (IOException | RuntimeException ignored) {
      return false;
    } finally {
      // The connection is always disconnected and the field cleared, whatever the outcome.
      if (connection != null) {
        connection.disconnect();
      }
      connection = null;
    }
  }
}
