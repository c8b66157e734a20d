/*
 * Base for the payment details fragment that connects it to Hilt injection. A lazily created
 * fragment component manager supplies the component. On attach the fragment builds one context
 * wrapper tied to itself, then inject() casts the component to PaymentDetailsFragmentInjector and
 * fills the fragment's fields once. getContext() and the layout inflater both hand out wrapped
 * contexts, so lookups and inflated views go through the fragment's component. The view model
 * factory is wrapped for Hilt view models.
 */
package com.priravik.priravik.feature.payments.account.details;

import app.dialog.BaseMessageFragment;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import app.payments.details.PaymentDetailsFragment;
import app.payments.details.PaymentDetailsFragmentInjector;

import dagger.hilt.internal.GeneratedComponentManagerHolder;

public abstract class PaymentAccountDetailsFragmentBase extends BaseMessageFragment implements dagger.hilt.internal.GeneratedComponentManagerHolder {

  private volatile dagger.hilt.android.internal.managers.FragmentComponentManager componentManager;

  /**
   * Lock for the double-checked creation in componentManager(). The volatile field makes the
   * manager, once published, visible to other threads.
   */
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

  @Override
  public androidx.lifecycle.ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
  }

  private ContextWrapper contextWrapper;

  /**
   * Holds what the library flag reports about the getContext fix being disabled. When true,
   * getContext() keeps returning the cached wrapper even after the fragment's own context is gone.
   */
  private boolean contextReady;

  private boolean injected = false;

    private void initContextWrapper() {
        // The wrapper is built once per fragment, and later calls keep the first one, so every
        // attach after the first reuses it.
        if (contextWrapper == null) {
            contextWrapper = dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(super.getContext(), this);
            contextReady = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

  @Override
  public Context getContext() {
    // Before attach, or after detach while the fix is active, there is no base context. In that
    // case this returns null instead of wrapping null.
    if (super.getContext() == null && !contextReady) {
      return null;
    }
    initContextWrapper();
    return contextWrapper;
  }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initContextWrapper();
        inject();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater result = super.onGetLayoutInflater(savedInstanceState);
        // Each inflater is cloned onto a fresh wrapper of its own context, so inflated views see
        // the fragment's component.
        return result.cloneInContext(dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(result, this));
    }

    @Override
    protected void inject() {
        if (!injected) {
            // Both onAttach overloads call this method, and setting the flag first turns the
            // second call into a no-op.
            injected = true;
            PaymentDetailsFragmentInjector paymentDetailsFragmentInjector = (PaymentDetailsFragmentInjector) ((dagger.hilt.internal.GeneratedComponentManagerHolder) dagger.hilt.internal.UnsafeCasts.unsafeCast(this)).generatedComponent();
            // The explicit cast throws ClassCastException unless the concrete fragment is a
            // PaymentDetailsFragment.
            paymentDetailsFragmentInjector.injectFragment((PaymentDetailsFragment) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper wrapper = contextWrapper;
        // A wrapper left from an earlier attach must point to this same activity, otherwise the
        // check fails with the given message. This rejects a fragment reattached to a different
        // activity.
        dagger.hilt.internal.Preconditions.checkState(wrapper == null || dagger.hilt.android.internal.managers.FragmentComponentManager.findActivity(wrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initContextWrapper();
        inject();
    }
}
