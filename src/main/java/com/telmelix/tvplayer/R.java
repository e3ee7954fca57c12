package com.telmelix.tvplayer;

public final class R {
  private R() {}
  
  public static final class color {
    public static int accent = 2131034137;
    
    public static int black = 2131034146;
    
    public static int primary = 2131034860;
    
    public static int primary_dark = 2131034861;
    
    private color() {}
  }
  
  public static final class id {
    public static int btnRetry = 2131230808;
    
    public static int loadingSpinner = 2131230931;
    
    public static int offlineContainer = 2131231006;
    
    public static int rootContainer = 2131231050;
    
    public static int webView = 2131231166;
    
    private id() {}
  }
  
  public static final class layout {
    public static int activity_main = 2131427356;
    
    private layout() {}
  }
  
  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    
    public static int ic_launcher_round = 2131558401;
    
    private mipmap() {}
  }
  
  public static final class string {
    public static int app_name = 2131689500;
    
    private string() {}
  }
  
  public static final class style {
    public static int Theme_TelmelixTvPlayer = 2131755633;
    
    private style() {}
  }
}
