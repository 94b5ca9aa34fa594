package com.melvatix.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

/** What the Android host hands the app in tests: WebView callback arguments and a fresh start. */
final class TestHost {

  private TestHost() {
  }

  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  static WebResourceError error(int code) {
    return new WebResourceError() {
      @Override public int getErrorCode() { return code; }
      @Override public CharSequence getDescription() { return "net::ERR"; }
    };
  }

  static RenderProcessGoneDetail rendererGone(boolean crashed) {
    return new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return crashed; }
      @Override public int rendererPriorityAtExit() { return 2; }
    };
  }

  /**
   * A new process starts with no StartupDiagnostics; each test is such a start. The stand-in server
   * answers for the app's hosts, with nothing served yet.
   */
  static StandInServer newProcess() throws Exception {
    Field instance = StartupDiagnostics.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    StandInServer server = StandInServer.get();
    server.reset();
    return server;
  }

  /** Runs the main looper until the background work that the app posts to it makes done true. */
  static void await(BooleanSupplier done) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 10_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(10);
    }
  }
}
