package com.priravik.priravik.feature.options.additional;

/** The Hilt key of the additional options' view model: its class name. */
public final class AdditionalOptionsLabelSource {
  public static String getLabel() {
    return AdditionalOptionsViewModel.class.getName();
  }
}
