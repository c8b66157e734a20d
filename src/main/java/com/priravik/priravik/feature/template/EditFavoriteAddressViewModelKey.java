package com.priravik.priravik.feature.template;

import x7.b_2;
import x7.c_2;

public final class EditFavoriteAddressViewModelKey implements c_2 {
  /** Returns the key derived from the view model's class name. */
  public static String getViewModelKey() {
    // Computed from getViewModelClassName on every call; nothing is cached.
    return b_2.d(EditFavoriteAddressViewModelName.getViewModelClassName());
  }
}
