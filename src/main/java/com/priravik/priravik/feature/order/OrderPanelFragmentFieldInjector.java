/*
 * Two setters that write the analytics and panelAnalytics fields of an OrderPanelFragment
 * directly. Each touches its own field, so the order of the calls does not matter, and neither
 * checks for null.
 */
package com.priravik.priravik.feature.order;

import app.analytics.OrderScreenView;
import app.analytics.OrderPanelTracker;

public final class OrderPanelFragmentFieldInjector {
  public static void injectAnalytics(OrderPanelFragment injectedFragment, OrderScreenView analytics) {
    injectedFragment.analytics = analytics;
  }

  public static void injectPanelAnalytics(OrderPanelFragment injectedFragment,
      OrderPanelTracker panelAnalytics) {
    injectedFragment.panelAnalytics = panelAnalytics;
  }
}
