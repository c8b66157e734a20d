package com.priravik.priravik.feature.template;

/**
 * Holds the fully qualified class name of the edit favorite address view model.
 */
public final class EditFavoriteAddressViewModelName {
  public static String getViewModelClassName() {
    // Must equal the view model's full class name, since the key is derived from it.
    return "com.priravik.priravik.feature.template.EditFavoriteAddressViewModel";
  }
}
