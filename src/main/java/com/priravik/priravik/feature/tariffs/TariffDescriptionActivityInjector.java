package com.priravik.priravik.feature.tariffs;

/**
 * Injects the dependencies of {@link TariffDescriptionActivity}.
 */
public interface TariffDescriptionActivityInjector {
  /**
   * The result of b0() is cast to this type and called at most once per activity.
   */
  void injectTariffDescriptionActivity(TariffDescriptionActivity tariffDescriptionActivity);
}
