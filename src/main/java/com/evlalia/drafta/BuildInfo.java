package com.evlalia.drafta;

/**
 * Location of the web app the WebView loads, and the app version.
 */
public final class BuildInfo {
  public static final String VERSION_NAME = "1.0.0";
  public static final int VERSION_CODE = 1;
  public static final String BASE_URL = "https://webapp.example";
  /**
   * The trailing slash makes this a directory URL, so relative links in the page resolve under
   * /app/.
   */
  public static final String APP_URL = BASE_URL + "/app/";

  private BuildInfo() {}
}
