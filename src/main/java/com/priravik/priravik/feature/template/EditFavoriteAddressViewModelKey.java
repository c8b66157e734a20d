package com.priravik.priravik.feature.template;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class EditFavoriteAddressViewModelKey implements Factory<String> {
  /** Returns the key derived from the view model's class name. */
  public static String getViewModelKey() {
    // Computed from getViewModelClassName on every call; nothing is cached.
    return Preconditions.checkNotNullFromProvides(EditFavoriteAddressViewModelName.getViewModelClassName());
  }

  @Override
  public String get() {
    return getViewModelKey();
  }
}
