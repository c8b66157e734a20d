package com.priravik.priravik.feature.profile;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import app.dialog.BaseMessageFragment;

/**
 * Base for ProfileFragment that wraps the host context and injects the fragment once it is
 * attached.
 */
public abstract class ProfileBaseFragment extends BaseMessageFragment {
   private ContextWrapper componentContext;
   private boolean contextInitialized;
   private boolean injected = false;

   private void initComponentContext() {
      if (this.componentContext == null) {
         this.componentContext = dagger.hilt.android.internal.managers.g_2.b(super.getContext(), this);
         this.contextInitialized = q7.a_2.a(super.getContext());
      }

   }

   @Override
   public Context getContext() {
      // This returns null only while there is no host context and contextInitialized is false.
      // Otherwise it returns the wrapper, built on first use.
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
      // Views inflate from a clone of the inflater bound to the context that g_2.c returns.
      return inflater.cloneInContext(dagger.hilt.android.internal.managers.g_2.c(inflater, this));
   }

   @Override
   protected void inject() {
      // Both onAttach overloads call inject(), and this flag keeps injection to a single pass.
      if (!this.injected) {
         this.injected = true;
         ((ProfileFragmentComponent)((w7.c_2)w7.e_2.a(this)).b0()).injectProfileFragment((ProfileFragment)w7.e_2.a(this));
      }

   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      ContextWrapper wrapper = this.componentContext;
      // A repeat attach passes the check only if the existing wrapper unwraps to this same
      // activity.
      w7.d_2.d(wrapper == null || dagger.hilt.android.internal.managers.g_2.d(wrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
      this.initComponentContext();
      this.inject();
   }
}
