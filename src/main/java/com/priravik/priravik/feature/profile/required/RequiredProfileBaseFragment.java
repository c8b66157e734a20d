/*
 * Base fragment that connects RequiredProfileFragment to Hilt. It lazily creates a
 * FragmentComponentManager and wraps the host context with the fragment's component. It injects
 * the subclass on attach and serves the wrapped context through getContext and cloned layout
 * inflaters. Default ViewModels come from Hilt's fragment factory layered over the superclass
 * factory.
 */
package com.priravik.priravik.feature.profile.required;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import app.dialog.BaseMessageFragment;

import dagger.hilt.internal.GeneratedComponentManagerHolder;

public abstract class RequiredProfileBaseFragment extends BaseMessageFragment implements dagger.hilt.internal.GeneratedComponentManagerHolder {
   /**
    * Volatile, so a manager assigned under componentManagerLock is seen by threads that skip the
    * lock.
    */
   private volatile dagger.hilt.android.internal.managers.FragmentComponentManager componentManager;

   private final Object componentManagerLock = new Object();

   public final dagger.hilt.android.internal.managers.FragmentComponentManager componentManager() {
      // The second null check, made under the lock, ensures only one manager is created when two
      // threads pass the first check together.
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
   public final Object generatedComponent() {
      return componentManager().generatedComponent();
   }

   private ContextWrapper componentContext;
   /**
    * Stores what FragmentGetContextFix.isFragmentGetContextFixDisabled returned when the wrapper
    * was first built; getContext relies on it later.
    */
   private boolean contextInitialized;
   private boolean injected = false;

   private void initComponentContext() {
      // The wrapper is created once and never reset, so a later host context is ignored;
      // onAttach(Activity) checks that the activity still matches.
      if (this.componentContext == null) {
         this.componentContext = dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(super.getContext(), this);
         this.contextInitialized = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
      }

   }

   @Override
   public Context getContext() {
      // When there is no host context and the flag is false, this returns null; otherwise it
      // returns the cached wrapper, creating it first if needed.
      if (super.getContext() == null && !this.contextInitialized) {
         return null;
      }
      this.initComponentContext();
      return this.componentContext;
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      this.initComponentContext();
      this.inject();
   }

   @Override
   public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
      LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
      // Views inflate from a clone of the inflater bound to the context that FragmentComponentManager.createContextWrapper returns.
      return inflater.cloneInContext(dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(inflater, this));
   }

   @Override
   protected void inject() {
      if (!this.injected) {
         // Both onAttach overloads call this, and both may fire for one attach; the flag keeps
         // injection to the first call.
         this.injected = true;
         // The component must implement RequiredProfileFragmentComponent, or this cast throws
         // ClassCastException.
         RequiredProfileFragmentComponent component = (RequiredProfileFragmentComponent)((dagger.hilt.internal.GeneratedComponentManagerHolder)dagger.hilt.internal.UnsafeCasts.unsafeCast(this)).generatedComponent();
         component.injectRequiredProfileFragment((RequiredProfileFragment)dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
      }

   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      ContextWrapper wrapper = this.componentContext;
      // When a wrapper already exists, the activity it wraps must be the one passed in, or
      // checkState fails with the message shown.
      dagger.hilt.internal.Preconditions.checkState(wrapper == null || dagger.hilt.android.internal.managers.FragmentComponentManager.findActivity(wrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
      this.initComponentContext();
      this.inject();
   }

   @Override
   public androidx.lifecycle.ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
      return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
   }
}
