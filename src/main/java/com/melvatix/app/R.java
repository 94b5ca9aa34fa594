package com.melvatix.app;

public final class R {
  private R() {}

  public static final class color {
    public static int background = 2131034141;
    public static int black = 2131034146;
    public static int on_background = 2131035036;
    public static int on_surface = 2131035037;
    public static int primary = 2131035038;
    public static int primary_soft = 2131035043;
    public static int surface = 2131035054;
    public static int system_bar_bottom = 2131035061;
    public static int system_bar_top = 2131035062;
    public static int text_secondary = 2131035063;
    public static int white = 2131035066;
    private color() {}
  }

  public static final class drawable {
    public static int bg_startup_retry = 2131165305;
    public static int ic_launcher_background = 2131165331;
    public static int ic_launcher_foreground = 2131165332;
    public static int ic_startup_error = 2131165342;
    private drawable() {}
  }

  public static final class id {
    public static int externalPage = 2131230906;
    public static int externalPageBack = 2131230907;
    public static int externalPageBrowser = 2131230908;
    public static int externalPageError = 2131230909;
    public static int externalPageHost = 2131230910;
    public static int externalPageRefresh = 2131230911;
    public static int externalPageTitle = 2131230912;
    public static int externalWebView = 2131230913;
    public static int splashCountdown = 2131231144;
    public static int splashErrorIcon = 2131231145;
    public static int splashLoadingStatus = 2131231146;
    public static int splashLogo = 2131231147;
    public static int splashOverlay = 2131231148;
    public static int splashRetryButton = 2131231149;
    public static int splashStateTitle = 2131231150;
    public static int splashTitle = 2131231151;
    public static int startupProgress = 2131231167;
    public static int webContainer = 2131231242;
    public static int webView = 2131231243;
    private id() {}
  }

  public static final class layout {
    public static int activity_external_page = 2131427356;
    public static int activity_main = 2131427357;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558401;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689500;
    public static int external_browser_missing = 2131689521;
    public static int external_page_back = 2131689522;
    public static int external_page_back_description = 2131689523;
    public static int external_page_loading = 2131689524;
    public static int external_page_open_in_browser = 2131689525;
    public static int external_page_refresh = 2131689526;
    public static int external_page_title = 2131689527;
    public static int external_page_unavailable = 2131689528;
    public static int load_failed = 2131689534;
    public static int reload_page = 2131689647;
    public static int splash_countdown = 2131689654;
    public static int splash_retry = 2131689655;
    public static int splash_tip_connecting = 2131689656;
    public static int splash_tip_failed = 2131689657;
    public static int splash_tip_slow = 2131689658;
    public static int webview_recovering = 2131689660;
    private string() {}
  }

  public static final class style {
    public static int Theme_XixiLiveApp = 2131755704;
    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2131886084;
    public static int update_file_paths = 2131886085;
    private xml() {}
  }
}
