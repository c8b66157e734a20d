package com.priravik.priravik.feature.other.web;

public final class WebViewLabel implements x7.c_2 {
  /**
   * getLabel returns the source label only after passing it through b_2.d.
   */
  public static String getLabel() {
    return x7.b_2.d(WebViewLabelSource.getLabel());
  }
}
