/*
 * Hosts the web app in one WebView and drives its startup screen. startLoad shows the overlay,
 * arms a slow-tip timer and a timeout timer and loads the home address; the first of page finish,
 * main-frame error or timeout then ends the attempt through endLoad. The loading flag is the state
 * these callbacks share, so only the attempt in progress reports startup events or changes the
 * overlay. Fullscreen video, back handling and renderer-crash recovery all work on the same
 * container. A JavaScript bridge lets a page on the trusted host read and change the diagnostics
 * setting.
 */
package com.melvatix.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the web app. Pages on the app's own hosts stay in the WebView, other web addresses open in
 * ExternalPageActivity. A startup overlay covers the WebView until the first page finishes.
 */
public class MainActivity extends BaseActivity {

  /**
   * Because startLoad posts both, the status switches to the slow tip after 10 s and the failed
   * state follows at 30 s unless the page finishes first.
   */
  private static final long SLOW_DELAY_MS = 10_000;
  private static final long TIMEOUT_MS = 30_000;

  /**
   * Bound to the main looper, so both timers run on the UI thread and stay queued after the
   * activity ends unless endLoad removes them.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private SystemBarBackgroundLayout container;
  private WebView webView;
  private View overlay;
  private View progress;
  private TextView status;
  private View retry;
  /**
   * Non-null exactly while a fullscreen video view is in the container; exitFullscreen clears it
   * together with customViewCallback.
   */
  private View customView;
  private WebChromeClient.CustomViewCallback customViewCallback;
  private StartupDiagnostics diagnostics;
  private UpdateManager updates;
  /**
   * True from startLoad until endLoad. The WebView callbacks check it, so later in-app navigations
   * and an error page shown after a failure are ignored.
   */
  private boolean loading;
  private final Runnable slow = () -> status.setText(R.string.splash_tip_slow);
  /**
   * Fires 30 s after startLoad if neither onPageFinished nor a main-frame error has called endLoad
   * first.
   */
  private final Runnable timeout = () -> {
    diagnostics.event("loading_timeout", null);
    showFailed();
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registers its launchers, so it is made before the activity is STARTED.
    updates = new UpdateManager(this);
    diagnostics = StartupDiagnostics.get(this);
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    setContentView(R.layout.activity_main);
    container = findViewById(R.id.webContainer);
    ExternalPageActivity.fitSystemBars(this, container);
    overlay = findViewById(R.id.splashOverlay);
    progress = findViewById(R.id.startupProgress);
    status = findViewById(R.id.splashLoadingStatus);
    retry = findViewById(R.id.splashRetryButton);
    retry.setOnClickListener(view -> startLoad());
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // Back leaves fullscreen video first, then goes back in the web app's history.
        if (customView != null) {
          // exitFullscreen nulls customViewCallback, so the callback is kept in a local to tell
          // the page after the view has been removed.
          WebChromeClient.CustomViewCallback callback = customViewCallback;
          exitFullscreen();
          callback.onCustomViewHidden();
        } else if (webView.canGoBack()) {
          webView.goBack();
        } else {
          finish();
        }
      }
    });
    webView = findViewById(R.id.webView);
    configureWebView();
    startLoad();
    updates.checkAtStartup();
  }

  private void configureWebView() {
    ExternalPageActivity.applySettings(webView);
    webView.addJavascriptInterface(new DiagnosticsConsent(), "MelvatixApp");
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one fullscreen view is kept. A second request while one is shown is refused by
        // reporting it hidden at once, which leaves the first in place.
        if (customView != null) {
          callback.onCustomViewHidden();
          return;
        }
        customView = view;
        customViewCallback = callback;
        container.addView(view, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setFullscreenBackground(true);
        WindowCompat.getInsetsController(getWindow(), container)
            .hide(WindowInsetsCompat.Type.systemBars());
      }

      @Override
      public void onHideCustomView() {
        exitFullscreen();
      }
    });
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri target = request.getUrl();
        if (isAppPage(target)) {
          // Returning false lets the WebView load the app's own pages itself.
          return false;
        }
        // Other web addresses open in their own screen; any other scheme is dropped.
        if (ExternalPageActivity.isWebAddress(target)) {
          startActivity(new Intent(MainActivity.this, ExternalPageActivity.class).setData(target));
        }
        // True cancels the navigation in this WebView in both cases, so a non-web scheme such as a
        // store link goes nowhere.
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap icon) {
        if (view == webView && loading) {
          diagnostics.event("page_started", null);
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // An error has already ended the load, so its error page never hides the overlay.
        if (view == webView && loading) {
          endLoad();
          overlay.setVisibility(View.GONE);
          diagnostics.event("loading_dismissed", null);
        }
      }

      @Override
      public void onReceivedError(
          WebView view,
          WebResourceRequest request,
          WebResourceError error) {
        // Errors for images and other subresources are skipped. Only a failed main-frame load ends
        // startup, and its error code goes into the event.
        if (view == webView && loading && request.isForMainFrame()) {
          diagnostics.event("loading_failed", error.getErrorCode());
          showFailed();
        }
      }

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // A callback for an already replaced WebView is still claimed as handled, because
        // returning false would let the system kill the app process.
        if (view != webView) {
          return true;
        }
        JSONObject playback = new JSONObject();
        try {
          playback.put("fullscreen", customView != null);
        } catch (JSONException ignored) {
          // The report is still useful without it.
        }
        // The report records whether video was fullscreen before exitFullscreen clears that state.
        diagnostics.rendererGone(detail.didCrash(), detail.rendererPriorityAtExit(), playback);
        exitFullscreen();
        // The dead WebView cannot be reused: a new one takes its place.
        webView = new WebView(MainActivity.this);
        // The id is reused so that findViewById, here and in the tests, reaches the replacement.
        webView.setId(R.id.webView);
        // The new view is added at the dead one's index with its layout params before the dead one
        // is removed, so its place in the container is kept.
        container.addView(webView, container.indexOfChild(view), view.getLayoutParams());
        container.removeView(view);
        view.destroy();
        // configureWebView attaches the clients and the JavaScript bridge again, because they
        // belonged to the destroyed view.
        configureWebView();
        Toast.makeText(MainActivity.this, R.string.webview_recovering, Toast.LENGTH_SHORT).show();
        // The home page is loaded anew under the overlay, with fresh timers and a new diagnostics
        // start.
        startLoad();
        return true;
      }
    });
  }

  private static boolean isAppPage(Uri target) {
    // A page belongs to the app when it is a web address whose host matches, ignoring case, either
    // the home address's host or the trusted playback host.
    return ExternalPageActivity.isWebAddress(target)
        && (target.getHost().equalsIgnoreCase(Uri.parse(AppConfig.WEB_HOME_URL).getHost())
            || target.getHost().equalsIgnoreCase(AppConfig.TRUSTED_PLAYBACK_HOST));
  }

  private void startLoad() {
    // Elapsed realtime keeps counting through device sleep and is not moved by wall-clock changes.
    diagnostics.begin(SystemClock.elapsedRealtime());
    diagnostics.webViewInitialized();
    // Clearing earlier timers first keeps a retry from stacking a second slow tip or timeout on
    // top of the first.
    endLoad();
    loading = true;
    overlay.setVisibility(View.VISIBLE);
    progress.setVisibility(View.VISIBLE);
    retry.setVisibility(View.GONE);
    status.setText(R.string.splash_tip_connecting);
    // For example, a retry at time t shows the slow tip at t+10 s and fails at t+30 s.
    handler.postDelayed(slow, SLOW_DELAY_MS);
    handler.postDelayed(timeout, TIMEOUT_MS);
    webView.loadUrl(AppConfig.WEB_HOME_URL);
  }

  private void showFailed() {
    // The overlay stays up; only the spinner gives way to the failed text and the retry button,
    // whose click calls startLoad.
    endLoad();
    progress.setVisibility(View.GONE);
    status.setText(R.string.splash_tip_failed);
    retry.setVisibility(View.VISIBLE);
  }

  private void endLoad() {
    loading = false;
    handler.removeCallbacks(slow);
    handler.removeCallbacks(timeout);
  }

  private void exitFullscreen() {
    if (customView == null) {
      return;
    }
    container.removeView(customView);
    customView = null;
    customViewCallback = null;
    container.setFullscreenBackground(false);
    WindowCompat.getInsetsController(getWindow(), container)
        .show(WindowInsetsCompat.Type.systemBars());
  }

  @Override
  protected void onResume() {
    super.onResume();
    diagnostics.resumePending();
    updates.resume();
  }

  @Override
  protected void onPause() {
    updates.pause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // A load still running at destroy is logged as cancelled. endLoad then drops the timers so
    // none fire after the activity is gone.
    if (loading) {
      diagnostics.event("loading_cancelled", null);
    }
    endLoad();
    updates.close();
    webView.destroy();
    super.onDestroy();
  }

  /**
   * The web app's diagnostics setting. JavaScript calls come on a background thread, so each acts on
   * the main thread, and only while the page shown is on the trusted host.
   */
  final class DiagnosticsConsent {

    @JavascriptInterface
    public boolean diagnosticsEnabled() {
      // Both the trust check and the read run on the main thread, since WebView.getUrl must be
      // called there.
      FutureTask<Boolean> task = new FutureTask<>(() -> trusted() && diagnostics.enabled());
      // From a bridge thread, get blocks until the main thread has run the task. On the main
      // thread, runOnUiThread runs it at once, so get returns without waiting.
      runOnUiThread(task);
      try {
        return task.get();
      } catch (Exception error) {
        // An interruption or a failure inside the task reads as disabled.
        return false;
      }
    }

    @JavascriptInterface
    public void setDiagnosticsEnabled(boolean value) {
      // Returns at once. The host is checked only when the task runs on the main thread, so a page
      // that has left the trusted host by then changes nothing.
      runOnUiThread(() -> {
        if (trusted()) {
          diagnostics.setEnabled(value);
        }
      });
    }

    private boolean trusted() {
      String url = webView.getUrl();
      // A null URL, as before any page has loaded, is never trusted. The match is on the host
      // alone and ignores case.
      return url != null && AppConfig.TRUSTED_PLAYBACK_HOST.equalsIgnoreCase(Uri.parse(url).getHost());
    }
  }
}
