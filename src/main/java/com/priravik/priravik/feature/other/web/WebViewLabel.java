package com.priravik.priravik.feature.other.web;

public final class WebViewLabel implements dagger.internal.Factory<String> {
  /**
   * getLabel returns the source label only after passing it through checkNotNullFromProvides.
   */
  public static String getLabel() {
    return dagger.internal.Preconditions.checkNotNullFromProvides(WebViewLabelSource.getLabel());
  }

  @Override
  public String get() {
    return getLabel();
  }
}
