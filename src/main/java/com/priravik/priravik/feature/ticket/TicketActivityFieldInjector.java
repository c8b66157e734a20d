package com.priravik.priravik.feature.ticket;

import app.interactor.NetworkHelper;

/** Sets the injected fields of {@link TicketActivity}. */
public final class TicketActivityFieldInjector {
  /**
   * Writes the field directly, so TicketActivity.networkHelper must stay non-private.
   */
  public static void injectNetworkHelper(TicketActivity instance, NetworkHelper networkHelper) {
    instance.networkHelper = networkHelper;
  }
}
