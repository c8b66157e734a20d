/*
 * Gives a message fragment Hilt injection through a lazily created FragmentComponentManager.
 * Attaching builds, once, a wrapper around the host context and then runs inject(), which fills a
 * WebViewFragment from this fragment's own component. getContext() returns the wrapper, guarded by
 * a flag captured when the wrapper was built, and inflation uses a wrapped context as well. The
 * injected flag and the wrapper null check keep repeated attach calls from redoing work.
 */
package com.priravik.priravik.feature.other.web;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import app.dialog.BaseMessageFragment;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;

public abstract class WebViewFragmentBase extends BaseMessageFragment implements dagger.hilt.internal.GeneratedComponentManagerHolder {

  /**
   * Built at most once through double-checked locking on componentManagerLock. It is volatile so
   * that the unlocked read is safe to publish.
   */
  private volatile dagger.hilt.android.internal.managers.FragmentComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  public final dagger.hilt.android.internal.managers.FragmentComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new dagger.hilt.android.internal.managers.FragmentComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  private ContextWrapper contextWrapper;

  /**
   * Set before the casts in inject(), so neither a repeated attach nor a retry after an exception
   * injects again.
   */
  private boolean injected = false;

  private void initContextWrapper() {
    if (contextWrapper == null) {
      // Only the first call builds the wrapper; it is kept after that and reused by getContext().
      contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      // Stored beside the wrapper. getContext() consults it when super.getContext() is null, for
      // example after a detach.
      contextAvailable = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }
  }

  private boolean contextAvailable;

  @Override
  public Context getContext() {
    // Before any attach the flag is false and the host context is null, so null is returned
    // instead of building a wrapper around null. After a detach the cached wrapper comes back only
    // if the flag was true.
    if (super.getContext() == null && !contextAvailable) {
      return null;
    }
    initContextWrapper();
    return contextWrapper;
  }

  @Override
  public void onAttach(Context context) {
    // The superclass calls onAttach(Activity) for an activity host, which usually does the setup
    // first; the calls below then find everything done.
    super.onAttach(context);
    initContextWrapper();
    inject();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Passes on the first attach, when the wrapper is null. It throws IllegalStateException if the
    // existing wrapper belongs to a different activity.
    Preconditions.checkState(contextWrapper == null
        || FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
    initContextWrapper();
    inject();
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // The superclass factory is the fallback for view models the Hilt factory does not create.
    return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
    // Inflation uses a clone bound to the context from createContextWrapper instead of the
    // original inflater.
    return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
  }

  @Override
  protected void inject() {
    // The component comes from this fragment's generatedComponent(), so the first run also creates
    // componentManager.
    if (!injected) {
      injected = true;
      // The host's generatedComponent() result must be a WebViewFragmentInjector and this a WebViewFragment, or
      // the casts throw.
      WebViewFragmentInjector injector = ((WebViewFragmentInjector) ((GeneratedComponentManagerHolder) UnsafeCasts.unsafeCast(this)).generatedComponent());
      WebViewFragment injectedFragment = UnsafeCasts.<WebViewFragment>unsafeCast(this);
      injector.injectFragment(injectedFragment);
    }
  }
}
