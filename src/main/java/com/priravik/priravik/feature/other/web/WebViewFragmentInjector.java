/*
 * Contract the fragment's component must meet; inject() casts to it.
 */
package com.priravik.priravik.feature.other.web;

public interface WebViewFragmentInjector {
  void injectFragment(WebViewFragment fragment);
}
