/*
 * Shows one http or https page in an in-app WebView, under a bar with the page host and title,
 * back, refresh and open-in-browser buttons, and an error panel. onCreate takes the address from
 * saved state or the launching intent, and finishes at once if it is not a web address. beginLoad
 * resets the bar and sets the loading flag. The WebViewClient callbacks then either show the
 * finished page's title or swap the WebView for the error panel. The fields currentPage and
 * loading decide which callbacks may still touch the UI, so late events from a superseded page are
 * ignored. applySettings, fitSystemBars, isWebAddress and openInBrowser are static and
 * package-visible.
 */
package com.melvatix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public class ExternalPageActivity extends BaseActivity {

  /**
   * Keys in the saved instance state: the page URL as a string, and the WebView's own saved
   * history bundle.
   */
  private static final String CURRENT_URL = "externalCurrentUrl";
  private static final String WEB_STATE = "externalWebState";

  private TextView title;
  private TextView host;
  private View errorPanel;
  private WebView webView;
  private Uri currentPage;
  /**
   * True from beginLoad until a matching onPageFinished or showError; while it is true, title
   * updates from the chrome client are ignored.
   */
  private boolean loading;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Uri target = getIntent().getData();
    String savedUrl = savedInstanceState == null
        ? null
        : savedInstanceState.getString(CURRENT_URL);
    // A saved URL wins over the intent data, so after recreation the user sees the page they had
    // navigated to rather than the original link; it is validated again like the intent data.
    if (savedUrl != null && isWebAddress(Uri.parse(savedUrl))) {
      target = Uri.parse(savedUrl);
    }
    // A null or non-web target finishes before any layout is set; onDestroy still runs
    // destroyWebView, which returns early on the null webView.
    if (!isWebAddress(target)) {
      finish();
      return;
    }

    // Content draws behind the system bars; fitSystemBars then pads the root so controls stay
    // clear of them.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    setContentView(R.layout.activity_external_page);
    fitSystemBars(this, findViewById(R.id.externalPage));

    title = findViewById(R.id.externalPageTitle);
    host = findViewById(R.id.externalPageHost);
    errorPanel = findViewById(R.id.externalPageError);
    webView = findViewById(R.id.externalWebView);

    findViewById(R.id.externalPageBack).setOnClickListener(view -> finish());
    findViewById(R.id.externalPageRefresh).setOnClickListener(view -> refreshPage());
    findViewById(R.id.externalPageBrowser).setOnClickListener(view ->
        openInBrowser(this, currentPage));
    // Back steps through the WebView history first and closes the screen only when there is none;
    // the null check covers a WebView destroyed after renderer loss.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        if (webView != null && webView.canGoBack()) {
          webView.goBack();
        } else {
          finish();
        }
      }
    });

    // Clients are installed before any load so no callback is missed, and beginLoad runs first so
    // the bar already shows the loading state.
    configureWebView();
    beginLoad(target);
    Bundle savedWeb = savedInstanceState == null
        ? null
        : savedInstanceState.getBundle(WEB_STATE);
    // restoreState returns null when nothing could be restored; then, as on a first launch with no
    // saved bundle, the target is loaded fresh.
    if (savedWeb == null || webView.restoreState(savedWeb) == null) {
      webView.loadUrl(target.toString());
    }
  }

  /** The WebView settings of both screens. */
  @SuppressLint("SetJavaScriptEnabled")
  static void applySettings(WebView webView) {
    // JavaScript and DOM storage are on, file and content access are off, mixed content is never
    // loaded, and this view refuses third-party cookies.
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
  }

  private void configureWebView() {
    applySettings(webView);

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onReceivedTitle(WebView view, String value) {
        // Titles from other views, titles that arrive while loading (onPageFinished sets the title
        // then) and titles that arrive while the error panel is up are dropped.
        if (view != webView || loading || errorPanel.getVisibility() == View.VISIBLE) {
          return;
        }
        showPageTitle(value);
      }
    });
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the navigation, so a non-http(s) link such as mailto: simply does
        // nothing, while http and https links stay in this view.
        return view != webView || !isWebAddress(request.getUrl());
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap icon) {
        // Every new page start, including redirects and link clicks, goes through beginLoad, so
        // currentPage follows the page actually being loaded.
        if (view == webView) {
          Uri target = Uri.parse(url);
          if (isWebAddress(target)) {
            beginLoad(target);
          }
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // The load ends only when the finished URL equals both the view's URL and currentPage. If
        // page A finishes after page B has started, currentPage is B, so A's finish is ignored and
        // loading stays true.
        if (view == webView
            && loading
            && url.equals(view.getUrl())
            && currentPage.equals(Uri.parse(url))) {
          loading = false;
          showPageTitle(view.getTitle());
        }
      }

      @Override
      public void onReceivedError(
          WebView view,
          WebResourceRequest request,
          WebResourceError error) {
        // Failed subresources are ignored; only a main-frame failure of the current load shows the
        // error panel.
        if (request.isForMainFrame() && isCurrentLoad(view, request.getUrl())) {
          showError();
        }
      }

      @Override
      public void onReceivedSslError(
          WebView view,
          SslErrorHandler handler,
          SslError error) {
        // Every certificate error cancels the request with no way to proceed; the panel appears
        // only when the error's URL is the current load.
        handler.cancel();
        if (error.getUrl() != null && isCurrentLoad(view, Uri.parse(error.getUrl()))) {
          showError();
        }
      }

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // showError must run before destroyWebView, because it calls setVisibility on webView,
        // which destroyWebView sets to null. Returning true reports the loss as handled, and
        // refresh then recreates the activity.
        if (view == webView) {
          showError();
          destroyWebView();
        }
        return true;
      }
    });
    // Downloads are handed to an outside browser; openInBrowser drops any URL that is not a web
    // address.
    webView.setDownloadListener((downloadUrl, userAgent, disposition, mimeType, length) -> {
      if (downloadUrl != null) {
        openInBrowser(this, Uri.parse(downloadUrl));
      }
    });
  }

  private boolean isCurrentLoad(WebView view, Uri target) {
    return view == webView && loading && target.equals(currentPage);
  }

  /**
   * With no WebView left after renderer loss, recreating the activity is the only way to get a
   * working one.
   */
  private void refreshPage() {
    if (webView == null) {
      recreate();
      return;
    }
    // After an error, or when the view has no URL, the page is loaded again from currentPage;
    // otherwise reload() repeats the view's current document.
    boolean reloadDocument = errorPanel.getVisibility() == View.VISIBLE
        || webView.getUrl() == null;
    beginLoad(currentPage);
    if (reloadDocument) {
      webView.loadUrl(currentPage.toString());
    } else {
      webView.reload();
    }
  }

  /**
   * Called from onCreate, onPageStarted and refreshPage; it records the target and puts the bar
   * into its loading state.
   */
  private void beginLoad(Uri target) {
    currentPage = target;
    loading = true;
    host.setText(target.getHost());
    title.setText(R.string.external_page_loading);
    errorPanel.setVisibility(View.GONE);
    webView.setVisibility(View.VISIBLE);
  }

  private void showPageTitle(String value) {
    // A null or all-blank title falls back to the generic label; otherwise the trimmed title is
    // shown.
    if (value == null || value.trim().isEmpty()) {
      title.setText(R.string.external_page_title);
    } else {
      title.setText(value.trim());
    }
  }

  /**
   * Clearing loading here stops a later onPageFinished or onReceivedTitle from replacing the error
   * state.
   */
  private void showError() {
    loading = false;
    title.setText(R.string.external_page_title);
    webView.setVisibility(View.GONE);
    errorPanel.setVisibility(View.VISIBLE);
  }

  /** Light system bars, and the window insets as padding of root. */
  static void fitSystemBars(Activity activity, View root) {
    WindowCompat.getInsetsController(activity.getWindow(), root)
        .setAppearanceLightStatusBars(true);
    WindowCompat.getInsetsController(activity.getWindow(), root)
        .setAppearanceLightNavigationBars(true);
    // Bottom padding is the larger of the bar inset and the keyboard inset, so with a 48px
    // navigation bar and an 800px keyboard it becomes 800. The insets are returned unconsumed, and
    // requestApplyInsets triggers the first pass.
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
      Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
          | WindowInsetsCompat.Type.displayCutout());
      Insets keyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
      view.setPadding(
          bars.left,
          bars.top,
          bars.right,
          Math.max(bars.bottom, keyboard.bottom));
      return windowInsets;
    });
    ViewCompat.requestApplyInsets(root);
  }

  static boolean isWebAddress(Uri target) {
    return target != null
        && target.getHost() != null
        && !target.getHost().isEmpty()
        && target.getUserInfo() == null
        && ("https".equalsIgnoreCase(target.getScheme())
            || "http".equalsIgnoreCase(target.getScheme()));
  }

  /**
   * The BROWSABLE category limits the intent to activities that accept browser links. No such app,
   * or a refused start, shows a short toast instead of crashing.
   */
  static void openInBrowser(Context context, Uri target) {
    if (!isWebAddress(target)) {
      return;
    }
    try {
      context.startActivity(new Intent(Intent.ACTION_VIEW, target)
          .addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (ActivityNotFoundException | SecurityException error) {
      Toast.makeText(context, R.string.external_browser_missing, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The URL is saved even after the WebView is gone, so a recreated screen reopens the same
    // page.
    super.onSaveInstanceState(outState);
    if (currentPage != null) {
      outState.putString(CURRENT_URL, currentPage.toString());
    }
    if (webView == null) {
      return;
    }
    Bundle state = new Bundle();
    webView.saveState(state);
    outState.putBundle(WEB_STATE, state);
  }

  /**
   * The field is cleared first, so later callbacks and handlers see the view as gone. The view is
   * detached from its parent before destroy(). A second call returns at once.
   */
  private void destroyWebView() {
    WebView view = webView;
    if (view == null) {
      return;
    }
    webView = null;
    view.stopLoading();
    if (view.getParent() instanceof ViewGroup) {
      ((ViewGroup) view.getParent()).removeView(view);
    }
    view.destroy();
  }

  @Override
  protected void onDestroy() {
    // The WebView is torn down before the activity's own teardown.
    destroyWebView();
    super.onDestroy();
  }
}
