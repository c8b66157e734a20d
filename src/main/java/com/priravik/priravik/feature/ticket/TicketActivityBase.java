/*
 * Injects TicketActivity's fields once, through a context listener registered in the constructor
 * that fires during the onCreate chain. A lazily created activity component manager backs
 * generatedComponent, the saved-state holders and the default view-model factory. The holders are
 * initialised after super.onCreate when the application holds a generated component. onDestroy
 * clears them after super.onDestroy without that check.
 */
package com.priravik.priravik.feature.ticket;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.priravik.priravik.feature.core.BaseActivity;

import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;


import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/** Injection base for {@link TicketActivity}. */
public abstract class TicketActivityBase extends BaseActivity implements dagger.hilt.internal.GeneratedComponentManagerHolder {
  private volatile ActivityComponentManager componentManager;

  private final Object componentLock = new Object();

  private SavedStateHandleHolder savedComponentManager;

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  /** @return The ActivityComponentManager created from {@link #createComponentManager()}. */
  public final ActivityComponentManager componentManager() {
    // Double-checked locking: no lock once the manager exists, and the inner test keeps racing
    // threads to a single manager.
    if (componentManager == null) {
      synchronized (componentLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  /**
   * Creates the ActivityComponentManager.
   */
  protected ActivityComponentManager createComponentManager() {
    return new ActivityComponentManager(this);
  }

  private void injectIfNecessaryForSavedState() {
    // Holders are set up only when the application is a Hilt component manager.
    if (getApplication() instanceof dagger.hilt.internal.GeneratedComponentManager) {
      componentManager().initSavedStateHandleHolders();
    }
  }

  private boolean injected = false;

  TicketActivityBase() {
    // Add listeners for lazily injecting Activity
    registerContextListener();
  }

  private void registerContextListener() {
    // Added in the constructor so it is registered before the first onCreate, and guarded by the
    // injected flag against repeated callbacks.
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        injectTicketActivity();
      }
    });
  }

  protected void injectTicketActivity() {
    // Set before injecting, so the component call happens at most once even if it throws.
    if (!injected) {
      injected = true;
      ((TicketActivityInjector) generatedComponent()).injectTicketActivity((TicketActivity) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    injectIfNecessaryForSavedState();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Released only after super.onDestroy has run.
    componentManager().clearSavedStateHandleHolders();
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Hands view models the injection graph provides to it and leaves every other class to the
    // inherited default factory.
    return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getActivityFactory(
        this,
        super.getDefaultViewModelProviderFactory());
  }
}
