/*
 * Tests the screen that shows outside web pages. It must load the address from the intent and show
 * its host, recover from a failed load by loading the address again, and refuse non-web schemes.
 * It must also hand downloads and open-in-browser to a browser, and keep the current address
 * across recreation. Each test builds the activity from an intent whose data is the address.
 */
package com.melvatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExternalPageActivityTest {

  private static ActivityController<ExternalPageActivity> open(String url) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExternalPageActivity.class)
        .setData(Uri.parse(url));
    // setup drives the activity through create, start and resume, so the page load has been issued
    // before the test reads it.
    return Robolectric.buildActivity(ExternalPageActivity.class, intent).setup();
  }

  @Test
  public void loadsTheAddressAndRefreshesAfterAnError() {
    ExternalPageActivity activity = open("https://help.example.org/faq").get();
    WebView webView = activity.findViewById(R.id.externalWebView);
    assertEquals("https://help.example.org/faq", shadowOf(webView).getLastLoadedUrl());
    assertEquals("help.example.org",
        ((TextView) activity.findViewById(R.id.externalPageHost)).getText().toString());

    WebViewClient client = shadowOf(webView).getWebViewClient();
    // A failing main-frame request is what switches the screen to its error view.
    client.onReceivedError(webView, TestHost.request("https://help.example.org/faq", true),
        TestHost.error(-2));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.externalPageError).getVisibility());

    activity.findViewById(R.id.externalPageRefresh).performClick();
    assertEquals(View.GONE, activity.findViewById(R.id.externalPageError).getVisibility());
    assertEquals(View.VISIBLE, webView.getVisibility());
    // After an error the page is loaded again, not reloaded.
    assertEquals(0, shadowOf(webView).getReloadInvocations());
    assertEquals("https://help.example.org/faq", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void closesForAnAddressThatIsNotWeb() {
    // An intent scheme and a local file path both make the activity finish at once instead of
    // loading.
    assertTrue(open("intent://pay.example.org/#Intent;end").get().isFinishing());
    assertTrue(open("file:///sdcard/page.html").get().isFinishing());
  }

  @Test
  public void openInBrowserWithoutABrowserSaysSo() {
    Application application = RuntimeEnvironment.getApplication();
    // With activity checking on, an intent that no activity resolves throws instead of being
    // recorded; the screen reports that with a toast.
    shadowOf(application).checkActivities(true);
    ExternalPageActivity activity = open("https://help.example.org/").get();
    activity.findViewById(R.id.externalPageBrowser).performClick();
    assertEquals(application.getString(R.string.external_browser_missing),
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void downloadGoesToTheBrowser() {
    ExternalPageActivity activity = open("https://help.example.org/").get();
    WebView webView = activity.findViewById(R.id.externalWebView);
    // The download is not handled in the WebView. It becomes a browsable VIEW intent for the
    // file's address.
    shadowOf(webView).getDownloadListener().onDownloadStart(
        "https://help.example.org/file.zip", "agent", "attachment", "application/zip", 10);
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://help.example.org/file.zip", browser.getDataString());
    assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
  }

  @Test
  public void savedAddressWinsWhenRecreated() {
    ActivityController<ExternalPageActivity> controller = open("https://help.example.org/");
    WebView webView = controller.get().findViewById(R.id.externalWebView);
    shadowOf(webView).getWebViewClient()
        .onPageStarted(webView, "https://docs.example.net/guide", null);
    ExternalPageActivity recreated = controller.recreate().get();
    assertEquals("docs.example.net",
        ((TextView) recreated.findViewById(R.id.externalPageHost)).getText().toString());
  }
}
