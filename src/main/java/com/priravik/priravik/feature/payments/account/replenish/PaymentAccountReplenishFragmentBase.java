/*
 * Base for the replenishment fragment that connects it to Hilt injection. componentManager()
 * lazily creates one fragment component manager. The onAttach overloads first build a context
 * wrapper, then call inject(), which casts the component to ReplenishmentFragmentInjector and
 * fills the fragment's fields once. getContext() returns the cached wrapper and the layout
 * inflater is cloned onto a new wrapper, so lookups and inflated views use the fragment's
 * component. The default view model factory is wrapped for Hilt view models.
 */
package com.priravik.priravik.feature.payments.account.replenish;

import app.dialog.BaseMessageFragment;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import app.payments.replenish.ReplenishmentFragment;
import app.payments.replenish.ReplenishmentFragmentInjector;


public abstract class PaymentAccountReplenishFragmentBase extends BaseMessageFragment implements dagger.hilt.internal.GeneratedComponentManagerHolder {

  private volatile dagger.hilt.android.internal.managers.FragmentComponentManager componentManager;

  /**
   * Lock for the double-checked creation below. Together with the volatile field, it gives
   * concurrent first callers one shared manager.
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
     * Holds the library flag's report that the getContext fix is disabled. When true, getContext()
     * returns the wrapper even once super.getContext() is null.
     */
    private boolean contextReady;

    private boolean injected = false;

    private void initContextWrapper() {
        // The wrapper is created once around the current base context and kept for the fragment's
        // life.
        if (contextWrapper == null) {
            contextWrapper = dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(super.getContext(), this);
            contextReady = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public Context getContext() {
        // Without a base context and with the fix active, this returns null rather than building a
        // wrapper around null.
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
        // The inflater is cloned onto a new wrapper of its own context, so views it inflates
        // resolve through this fragment's component.
        return result.cloneInContext(dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(result, this));
    }

    @Override
    protected void inject() {
        if (!injected) {
            // Both onAttach overloads reach this method, and the flag makes only the first of them
            // inject.
            injected = true;
            ReplenishmentFragmentInjector replenishmentFragmentInjector = (ReplenishmentFragmentInjector) ((dagger.hilt.internal.GeneratedComponentManagerHolder) dagger.hilt.internal.UnsafeCasts.unsafeCast(this)).generatedComponent();
            // The explicit cast throws ClassCastException unless the concrete fragment is a
            // ReplenishmentFragment.
            replenishmentFragmentInjector.injectFragment((ReplenishmentFragment) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper wrapper = contextWrapper;
        // An existing wrapper must belong to this activity, or the state check fails with the
        // message shown. A second attach to another activity is therefore refused.
        dagger.hilt.internal.Preconditions.checkState(wrapper == null || dagger.hilt.android.internal.managers.FragmentComponentManager.findActivity(wrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initContextWrapper();
        inject();
    }
}
