package com.priravik.priravik.feature.template;

/**
 * Injects the dependencies of {@link EditFavoriteAddressActivity}.
 */
public interface EditFavoriteAddressActivityInjector {
  /**
   * The result of b0() is cast to this type and called at most once per activity.
   */
  void injectEditFavoriteAddressActivity(EditFavoriteAddressActivity editFavoriteAddressActivity);
}
