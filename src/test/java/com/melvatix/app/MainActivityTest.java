/*
 * Tests MainActivity's startup overlay, link routing, diagnostics consent, failure and retry
 * timers, fullscreen video with back handling, and WebView replacement after renderer loss. Each
 * test starts as a fresh process and launches the activity through setup. The tests then call the
 * WebView's client callbacks directly, since Robolectric's WebView loads no real pages.
 */
package com.melvatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private MainActivity activity;
  private WebView webView;
  private WebViewClient client;

  @Before
  public void start() throws Exception {
    TestHost.newProcess();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.findViewById(R.id.webView);
    client = shadowOf(webView).getWebViewClient();
  }

  private String status() {
    return ((TextView) activity.findViewById(R.id.splashLoadingStatus)).getText().toString();
  }

  private int visibility(int id) {
    return activity.findViewById(id).getVisibility();
  }

  @Test
  public void loadsTheWebAppUnderTheOverlayUntilThePageFinishes() {
    // setup has already run onCreate, so the home address has been loaded and the overlay shows
    // the connecting tip.
    assertEquals(AppConfig.WEB_HOME_URL, shadowOf(webView).getLastLoadedUrl());
    assertEquals(View.VISIBLE, visibility(R.id.splashOverlay));
    assertEquals(activity.getString(R.string.splash_tip_connecting), status());
    client.onPageFinished(webView, AppConfig.WEB_HOME_URL);
    assertEquals(View.GONE, visibility(R.id.splashOverlay));
  }

  @Test
  public void linksStayGoToTheOutsideScreenOrAreDropped() {
    // The first two addresses are expected to be on the app's hosts, so they stay in the WebView
    // and no screen is started.
    assertFalse(client.shouldOverrideUrlLoading(webView,
        TestHost.request("https://app.web-host.example/room/2", true)));
    assertFalse(client.shouldOverrideUrlLoading(webView,
        TestHost.request("https://www.live-app.example/live/9", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // A plain http address off the app's hosts still counts as web and opens ExternalPageActivity
    // with the same address.
    assertTrue(client.shouldOverrideUrlLoading(webView,
        TestHost.request("http://news.example.com/a", true)));
    Intent outside = shadowOf(activity).getNextStartedActivity();
    assertEquals(ExternalPageActivity.class.getName(), outside.getComponent().getClassName());
    assertEquals("http://news.example.com/a", outside.getDataString());

    // A store scheme is consumed with true but starts nothing.
    assertTrue(client.shouldOverrideUrlLoading(webView,
        TestHost.request("market://details?id=other", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void consentIsTakenFromTheTrustedHostOnly() {
    MainActivity.DiagnosticsConsent consent =
        (MainActivity.DiagnosticsConsent) shadowOf(webView).getJavascriptInterface("MelvatixApp");
    StartupDiagnostics diagnostics = StartupDiagnostics.get(activity);

    // The WebView is still on the home address, which is not the trusted host, so the call is
    // ignored.
    consent.setDiagnosticsEnabled(true);
    assertFalse(diagnostics.enabled());

    // After loadUrl the current address is on the trusted host, so consent is stored and can be
    // read back.
    webView.loadUrl("https://www.live-app.example/settings");
    consent.setDiagnosticsEnabled(true);
    assertTrue(diagnostics.enabled());
    assertTrue(consent.diagnosticsEnabled());

    // Once the page leaves that host, reads return false and a revoke is ignored, so the stored
    // setting stays on.
    webView.loadUrl("https://news.example.com/");
    assertFalse(consent.diagnosticsEnabled());
    consent.setDiagnosticsEnabled(false);
    assertTrue(diagnostics.enabled());
  }

  @Test
  public void failedStateAndRetry() {
    // A subresource error leaves the overlay as it was.
    client.onReceivedError(webView, TestHost.request("https://cdn.example.com/a.png", false),
        TestHost.error(-2));
    assertEquals(View.GONE, visibility(R.id.splashRetryButton));

    client.onReceivedError(webView, TestHost.request(AppConfig.WEB_HOME_URL, true),
        TestHost.error(-2));
    // The main-frame error already ended the load, so the page finish that follows no longer hides
    // the overlay.
    client.onPageFinished(webView, AppConfig.WEB_HOME_URL);
    assertEquals(View.VISIBLE, visibility(R.id.splashOverlay));
    assertEquals(activity.getString(R.string.splash_tip_failed), status());
    assertEquals(View.VISIBLE, visibility(R.id.splashRetryButton));

    activity.findViewById(R.id.splashRetryButton).performClick();
    assertEquals(activity.getString(R.string.splash_tip_connecting), status());
    assertEquals(View.GONE, visibility(R.id.splashRetryButton));

    // These are the retry's timers: 10 s brings the slow tip, and 20 s more reaches the 30 s
    // timeout and the failed state.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals(activity.getString(R.string.splash_tip_slow), status());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    assertEquals(activity.getString(R.string.splash_tip_failed), status());
    assertEquals(View.VISIBLE, visibility(R.id.splashRetryButton));
  }

  @Test
  public void fullscreenVideoInAndOut() {
    ViewGroup container = activity.findViewById(R.id.webContainer);
    WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
    AtomicInteger hidden = new AtomicInteger();
    View video = new View(activity);

    // The method reference counts how often the WebView is told the custom view is gone.
    chrome.onShowCustomView(video, hidden::incrementAndGet);
    assertSame(container, video.getParent());
    // onHideCustomView removes the view without calling the callback, so the count stays at zero.
    chrome.onHideCustomView();
    assertNull(video.getParent());

    chrome.onShowCustomView(video, hidden::incrementAndGet);
    shadowOf(webView).setCanGoBack(true);
    // Back while fullscreen only leaves fullscreen and calls the callback once, even though the
    // WebView could go back.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertNull(video.getParent());
    assertEquals(1, hidden.get());
    assertEquals(0, shadowOf(webView).getGoBackInvocations());

    // The next back goes back in the WebView's history. With no history left, the one after that
    // finishes the activity.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    shadowOf(webView).setCanGoBack(false);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void rendererLossPutsANewWebViewInItsPlace() {
    ViewGroup container = activity.findViewById(R.id.webContainer);
    client.onPageFinished(webView, AppConfig.WEB_HOME_URL);
    // The dead WebView is destroyed and replaced at index 0 of the container. The fresh one loads
    // the home address with the overlay shown again.
    assertTrue(client.onRenderProcessGone(webView, TestHost.rendererGone(true)));
    WebView fresh = (WebView) container.getChildAt(0);
    assertNotSame(webView, fresh);
    assertTrue(shadowOf(webView).wasDestroyCalled());
    assertEquals(AppConfig.WEB_HOME_URL, shadowOf(fresh).getLastLoadedUrl());
    assertEquals(View.VISIBLE, visibility(R.id.splashOverlay));
    assertEquals(activity.getString(R.string.webview_recovering), ShadowToast.getTextOfLatestToast());
  }
}
