package trip;

import com.priravik.priravik.feature.order_service.OrderServiceFragment;

/** Hilt's fragment injector for {@link OrderServiceFragment}; the fragment component implements it. */
public interface TripBinding {
  void injectOrderServiceFragment(OrderServiceFragment fragment);
}
