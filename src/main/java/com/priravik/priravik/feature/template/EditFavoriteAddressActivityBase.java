/*
 * Injects EditFavoriteAddressActivity's fields once and routes its saved state and view-model
 * creation through one activity component manager made on first request. The constructor's context
 * listener triggers injection while onCreate runs. Saved-state holders are set up after
 * super.onCreate and cleared after super.onDestroy, both guarded by the same check that the
 * application holds a generated component.
 */
package com.priravik.priravik.feature.template;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.UnsafeCasts;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.priravik.priravik.feature.core.BaseActivity;

import dagger.hilt.android.internal.managers.ActivityComponentManager;



/** Injection base for {@link EditFavoriteAddressActivity}. */
public abstract class EditFavoriteAddressActivityBase extends BaseActivity implements GeneratedComponentManagerHolder {
  private volatile ActivityComponentManager componentManager;

  private final Object componentLock = new Object();

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  /** @return The ActivityComponentManager created from {@link #createComponentManager()}. */
  public final ActivityComponentManager componentManager() {
    // The unguarded test makes calls after the first cheap. The guarded test ensures that two
    // threads arriving together create only one manager.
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
    // Only an application with a generated component keeps saved-state holders.
    if (getApplication() instanceof GeneratedComponentManager) {
      componentManager().initSavedStateHandleHolders();
    }
  }

  private boolean injected = false;

  EditFavoriteAddressActivityBase() {
    // Add listeners for lazily injecting Activity
    registerContextListener();
  }

  private void registerContextListener() {
    // Must be registered before the activity's first onCreate, hence the constructor call. The
    // injected flag makes extra callbacks do nothing.
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        injectEditFavoriteAddressActivity();
      }
    });
  }

  protected void injectEditFavoriteAddressActivity() {
    // Marked first, so neither a second callback nor a failed injection ever runs the component
    // call again.
    if (!injected) {
      injected = true;
      ((EditFavoriteAddressActivityInjector) generatedComponent()).injectEditFavoriteAddressActivity((EditFavoriteAddressActivity) UnsafeCasts.unsafeCast(this));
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
    if (getApplication() instanceof GeneratedComponentManager) {
      componentManager().clearSavedStateHandleHolders();
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // View models the injection graph knows are created by it. Any other class falls through to
    // the inherited default factory passed in here.
    return DefaultViewModelFactories.getActivityFactory(
        this,
        super.getDefaultViewModelProviderFactory());
  }
}
