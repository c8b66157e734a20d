package com.priravik.priravik.feature.other.web;

public final class WebViewLabelSource {
  /** The view model key of the web view screen: the view model's class name. */
  public static String getLabel() {
    return "com.priravik.priravik.feature.other.web.WebViewViewModel";
  }
}
