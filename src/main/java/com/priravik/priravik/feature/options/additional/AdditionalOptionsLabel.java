package com.priravik.priravik.feature.options.additional;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * getLabel returns the source label only after passing it through checkNotNullFromProvides.
 */
public final class AdditionalOptionsLabel implements Factory<String> {
  public static String getLabel() {
    return Preconditions.checkNotNullFromProvides(AdditionalOptionsLabelSource.getLabel());
  }

  @Override
  public String get() {
    return getLabel();
  }
}
