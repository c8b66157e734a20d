/*
 * Lets a tracking service built on BaseService receive its dependencies once, at creation. The
 * component manager is created lazily with double-checked locking. onCreate injects through that
 * component, cast to TrackingServiceInjector, before BaseService's onCreate runs, so a subclass
 * overriding onCreate sees its fields only after calling super.
 */
package com.priravik.priravik.feature.services.tracking;

import com.priravik.priravik.feature.core.BaseService;

import dagger.hilt.android.internal.managers.ServiceComponentManager;

import dagger.hilt.internal.GeneratedComponentManagerHolder;

/** Injection base for {@link TrackingService}. */
public abstract class TrackingServiceBase extends BaseService implements dagger.hilt.internal.GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentLock = new Object();

  TrackingServiceBase() {}

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  public final ServiceComponentManager componentManager() {
    // The unlocked test skips the lock once the manager exists. The second test inside stops two
    // racing threads from each creating one.
    if (componentManager == null) {
      synchronized (componentLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public void onCreate() {
    injectIfNecessary();
    super.onCreate();
  }

  private boolean injected = false;

  protected void injectIfNecessary() {
    if (!injected) {
      injected = true;
      ((TrackingServiceInjector) generatedComponent())
          .injectTrackingService((TrackingService) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
    }
  }
}
