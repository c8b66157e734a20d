/*
 * Contract the activity's component must meet; inject() casts to it.
 */
package com.priravik.priravik.feature.other.web;

public interface WebViewActivityInjector {
  void injectActivity(WebViewActivity activity);
}
