/*
 * Hooks Hilt injection into a web-view activity. A listener registered in the constructor calls
 * inject() once the context is available, and inject() hands a WebViewActivity to the component of
 * the lazily built ActivityComponentManager. That manager also provides saved-state holders from
 * onCreate until onDestroy.
 */
package com.priravik.priravik.feature.other.web;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.priravik.priravik.feature.core.BaseActivity;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class WebViewActivityBase extends BaseActivity implements GeneratedComponentManagerHolder {
  /**
   * Created on first use by componentManager(). It is volatile so that threads skipping the lock
   * see a finished object.
   */
  private volatile ActivityComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  /**
   * Keeps inject() to a single run. It is flipped before the casts, so a failed attempt is not
   * repeated.
   */
  private boolean injected = false;

  /** Retrieves the injected component */
  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // View models the Hilt factory does not supply are created by the superclass factory passed in
    // here.
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }

  private void addContextListener() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        // The injected guard makes a second dispatch of this callback a no-op.
        inject();
      }
    });
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      // These casts throw unless generatedComponent() yields a WebViewActivityInjector and this instance is a
      // WebViewActivity.
      WebViewActivityInjector injector = ((WebViewActivityInjector) generatedComponent());
      injector.injectActivity(UnsafeCasts.<WebViewActivity>unsafeCast(this));
    }
  }

  private void initSavedStateHandle() {
    // The holders are set up only for applications with a generated component; onDestroy checks
    // the same.
    if (getApplication() instanceof GeneratedComponentManager) {
      componentManager().initSavedStateHandleHolders();
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initSavedStateHandle();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (getApplication() instanceof GeneratedComponentManager) {
      componentManager().clearSavedStateHandleHolders();
    }
  }

  public final ActivityComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        // Checked again under the lock so that concurrent first callers create only one manager.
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

  /**
   * Package-private, so only classes in this package can subclass. The listener is registered
   * before any context is attached.
   */
  WebViewActivityBase() {
    addContextListener();
  }
}
