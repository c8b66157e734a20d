/*
 * Lets a sound-playing service receive its dependencies once, when it is created. A component
 * manager is built lazily under a lock and serves generatedComponent. onCreate then casts that
 * component to PlaySoundServiceInjector and has it fill the PlaySoundService fields before
 * Service.onCreate runs, so a subclass that overrides onCreate must call super first.
 */
package com.priravik.priravik.feature.services;

import android.app.Service;

import dagger.hilt.android.internal.managers.ServiceComponentManager;

import dagger.hilt.internal.GeneratedComponentManagerHolder;

/** Injection base for {@link PlaySoundService}. */
public abstract class PlaySoundServiceBase extends Service implements dagger.hilt.internal.GeneratedComponentManagerHolder {
  /**
   * Volatile, so a manager published by one thread is seen fully built by a thread reading it
   * without the lock.
   */
  private volatile ServiceComponentManager componentManager;

  private final Object componentLock = new Object();

  PlaySoundServiceBase() {}

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  public final ServiceComponentManager componentManager() {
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
      // Set before the component call, so a repeat call, or a retry after a failed injection, does
      // nothing.
      injected = true;
      ((PlaySoundServiceInjector) generatedComponent())
          .injectPlaySoundService((PlaySoundService) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
    }
  }
}
