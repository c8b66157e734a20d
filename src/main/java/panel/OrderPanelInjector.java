package panel;

import com.priravik.priravik.feature.order.OrderPanelFragment;

/** Hilt's fragment injector for {@link OrderPanelFragment}; the fragment component implements it. */
public interface OrderPanelInjector {
  void injectOrderPanelFragment(OrderPanelFragment fragment);
}
