package com.priravik.priravik.feature.options.extra;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import c.b_2;

import com.priravik.priravik.feature.core.BaseActivity;

import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;

/**
 * Injects the ExtraOptionsActivity subclass once, when a context first becomes available.
 */
public abstract class ExtraOptionsBaseActivity extends BaseActivity implements w7.c_2 {
  private volatile ActivityComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  /**
   * Keeps repeated context-available callbacks from injecting more than once per instance.
   */
  private boolean injected = false;

  /** Retrieves the injected component */
  @Override
  public final Object b0() {
    return getComponentManager().b0();
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return t7.a_2.a(this, super.getDefaultViewModelProviderFactory());
  }

  private void addContextListener() {
    addOnContextAvailableListener(new b_2() {
      @Override
      public void a(Context context) {
        inject();
      }
    });
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      // These casts throw unless b0() yields an ExtraOptionsInjector and this instance is an
      // ExtraOptionsActivity.
      ExtraOptionsInjector injector = ((ExtraOptionsInjector) b0());
      injector.injectActivity((ExtraOptionsActivity) w7.e_2.a(this));
    }
  }

  private SavedStateHandleHolder savedStateHandleHolder;

  private void initSavedStateHandle() {
    // The holder is set only for applications passing this check; otherwise it stays null, and
    // onDestroy skips it.
    if (getApplication() instanceof w7.b_2) {
      savedStateHandleHolder = getComponentManager().b();
      if (savedStateHandleHolder.b()) {
        savedStateHandleHolder.c(getDefaultViewModelCreationExtras());
      }
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs after super.onCreate, so injection from the context listener has already happened.
    initSavedStateHandle();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (savedStateHandleHolder != null) {
      savedStateHandleHolder.a();
    }
  }

  public final ActivityComponentManager getComponentManager() {
    // Double-checked locking: the volatile field publishes a fully built manager, and the lock
    // ensures only one is created.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  /**
   * Creates a new component manager {@link ActivityComponentManager}.
   */
  protected ActivityComponentManager createComponentManager() {
    return new ActivityComponentManager(this);
  }

  ExtraOptionsBaseActivity() {
    // Registered in the constructor so the listener exists before the first context callback
    // fires.
    addContextListener();
  }
}
