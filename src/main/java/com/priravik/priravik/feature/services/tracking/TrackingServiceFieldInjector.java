/*
 * Static setters, one per dependency, write straight into TrackingService's package-visible
 * fields: the location center, the sound manager, notification analytics, the TrackingController
 * kept as trackingServicePresenter, and the wear manager. Each overwrites its field without a
 * check, so a null argument clears it and a second call keeps the last value.
 */
package com.priravik.priravik.feature.services.tracking;

import app.wear.WearManager;

import app.analytics.NotificationAnalytics;
import app.location.LocationCenter;
import app.notification.SoundManager;


/** Sets the injected fields of {@link TrackingService}. */
public final class TrackingServiceFieldInjector {
  public static void injectLocationCenter(TrackingService instance, LocationCenter locationCenter) {
    instance.locationCenter = locationCenter;
  }

  public static void injectSoundManager(TrackingService instance, SoundManager soundManager) {
    instance.soundManager = soundManager;
  }

  public static void injectTrackingServiceAnalytics(TrackingService instance,
      NotificationAnalytics trackingServiceAnalytics) {
    instance.trackingServiceAnalytics = trackingServiceAnalytics;
  }

  public static void injectTrackingServicePresenter(TrackingService instance,
      TrackingController trackingServicePresenter) {
    instance.trackingServicePresenter = trackingServicePresenter;
  }


  public static void injectWearManager(TrackingService instance, WearManager wearManager) {
    instance.wearManager = wearManager;
  }
}
