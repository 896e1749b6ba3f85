package com.evlalia.drafta;

import java.util.Collections;
import java.util.Map;

/**
 * Headers of the responses that the app itself answers to the WebView.
 */
final class WebAssets {

  /** Response headers with the given Cache-Control. */
  static Map<String, String> headers(String cacheControl) {
    return Collections.singletonMap("Cache-Control", cacheControl);
  }

  private WebAssets() {}
}
