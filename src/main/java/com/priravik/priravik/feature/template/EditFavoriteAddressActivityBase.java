package com.priravik.priravik.feature.template;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import c.OnContextAvailableListener;

import com.priravik.priravik.feature.core.BaseActivity;

import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;

import t7.a_2;

import w7.b_2;
import w7.c_2;
import w7.e_2;

/** Injection base for {@link EditFavoriteAddressActivity}. */
public abstract class EditFavoriteAddressActivityBase extends BaseActivity implements c_2 {
  /**
   * Volatile so the double-checked locking below never hands another thread a half-built manager.
   */
  private volatile ActivityComponentManager componentManager;

  private final Object componentLock = new Object();

  private SavedStateHandleHolder savedComponentManager;

  @Override
  public final Object b0() {
    return componentManager().b0();
  }

  /** @return The ActivityComponentManager created from {@link #createComponentManager()}. */
  public final ActivityComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentLock) {
        // Rechecked under the lock so two racing threads still create only one manager.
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
    // If the application is not a b_2, savedComponentManager stays null and onDestroy skips the
    // release.
    if (getApplication() instanceof b_2) {
      SavedStateHandleHolder savedState = componentManager().b();
      this.savedComponentManager = savedState;
      if (savedState.b()) {
        savedState.c(getDefaultViewModelCreationExtras());
      }
    }
  }

  private boolean injected = false;

  EditFavoriteAddressActivityBase() {
    // Add listeners for lazily injecting Activity
    registerContextListener();
  }

  private void registerContextListener() {
    // Registered from the constructor so the listener is in place before the context becomes
    // available.
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        injectEditFavoriteAddressActivity();
      }
    });
  }

  protected void injectEditFavoriteAddressActivity() {
    // The flag keeps injection to once even if the listener fires again.
    if (!injected) {
      injected = true;
      ((EditFavoriteAddressActivityInjector) b0()).injectEditFavoriteAddressActivity((EditFavoriteAddressActivity) e_2.a(this));
    }
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // Runs only after super.onCreate, so the holder is fetched once the activity is created.
    injectIfNecessaryForSavedState();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Null when the application check failed; released only after super.onDestroy has run.
    if (savedComponentManager != null) {
      savedComponentManager.a();
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return a_2.a(
        this,
        super.getDefaultViewModelProviderFactory());
  }
}
