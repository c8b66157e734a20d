package com.priravik.priravik.feature.options.additional;

import x7.b_2;
import x7.c_2;

/**
 * getLabel returns the source label only after passing it through b_2.d.
 */
public final class AdditionalOptionsLabel implements c_2 {
  public static String getLabel() {
    return b_2.d(AdditionalOptionsLabelSource.getLabel());
  }
}
