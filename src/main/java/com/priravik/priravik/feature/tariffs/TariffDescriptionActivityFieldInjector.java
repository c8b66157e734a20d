/*
 * One static setter writes the given TariffDescriptionPresenter into the activity's
 * package-visible field, replacing any earlier value, null included.
 */
package com.priravik.priravik.feature.tariffs;

/** Sets the injected fields of {@link TariffDescriptionActivity}. */
public final class TariffDescriptionActivityFieldInjector {
  public static void injectTariffDescriptionPresenter(TariffDescriptionActivity instance,
      TariffDescriptionPresenter tariffDescriptionPresenter) {
    instance.tariffDescriptionPresenter = tariffDescriptionPresenter;
  }
}
