package com.priravik.priravik.feature.services.tracking;

/**
 * Injects the dependencies of {@link TrackingService}.
 */
public interface TrackingServiceInjector {
  /**
   * The result of b0() is cast to this type and called at most once per service.
   */
  void injectTrackingService(TrackingService trackingService);
}
