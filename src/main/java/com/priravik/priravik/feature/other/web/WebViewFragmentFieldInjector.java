/*
 * Writes the given WebViewCallbacks into the fragment's analytics field directly, storing null as
 * is.
 */
package com.priravik.priravik.feature.other.web;

import app.analytics.WebViewCallbacks;

public final class WebViewFragmentFieldInjector {
  public static void inject(WebViewFragment injectedFragment, WebViewCallbacks analytics) {
    injectedFragment.analytics = analytics;
  }
}
