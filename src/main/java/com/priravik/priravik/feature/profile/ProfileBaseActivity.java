/*
 * Base activity that connects ProfileActivity to Hilt. One lazily created ActivityComponentManager
 * supplies the component that injects the subclass once the context is available. The default
 * ViewModel factory wraps the superclass factory with Hilt's activity factory. Saved-state handle
 * holders are initialised after super.onCreate and cleared after super.onDestroy, each gated on
 * the application being a GeneratedComponentManager.
 */
package com.priravik.priravik.feature.profile;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.priravik.priravik.feature.core.BaseActivity;

import dagger.hilt.android.internal.managers.ActivityComponentManager;

public abstract class ProfileBaseActivity extends BaseActivity implements dagger.hilt.internal.GeneratedComponentManagerHolder {
   /**
    * Volatile, so other threads see a manager assigned under componentLock without locking.
    */
   private volatile ActivityComponentManager componentManager;
   private final Object componentLock;
   private boolean injected;

   ProfileBaseActivity() {
      this.componentLock = new Object();
      this.injected = false;
      // Registering the listener in the constructor ensures it exists before the context-available
      // event can fire.
      this.registerContextListener();
   }

   private void registerContextListener() {
      this.addOnContextAvailableListener(new androidx.activity.contextaware.OnContextAvailableListener() {
         @Override
         public void onContextAvailable(Context context) {
            ProfileBaseActivity.this.inject();
         }
      });
   }

   private void injectIfNeeded() {
      // This runs only when the application implements dagger.hilt.internal.GeneratedComponentManager. 
      if (this.getApplication() instanceof dagger.hilt.internal.GeneratedComponentManager) {
         this.componentManager().initSavedStateHandleHolders();
      }

   }

   @Override
   public final Object generatedComponent() {
      return this.componentManager().generatedComponent();
   }

   @Override
   public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
      return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
   }

   public final ActivityComponentManager componentManager() {
      // The outer check avoids locking once the manager is set, and the inner check stops racing
      // threads from each building one.
      if (this.componentManager == null) {
         synchronized(this.componentLock) {
            if (this.componentManager == null) {
               this.componentManager = this.createComponentManager();
            }
         }
      }
      return this.componentManager;
   }

   protected ActivityComponentManager createComponentManager() {
      return new ActivityComponentManager(this);
   }

   protected void inject() {
      if (!this.injected) {
         // The flag is set before the call, so a failed injection is not retried on a later
         // context callback.
         this.injected = true;
         ProfileActivityComponent component = (ProfileActivityComponent)this.generatedComponent();
         component.injectProfileActivity((ProfileActivity)dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
      }

   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.injectIfNeeded();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // This is the same condition onCreate uses, so clearing happens only when the holders were
      // initialised.
      if (this.getApplication() instanceof dagger.hilt.internal.GeneratedComponentManager) {
         this.componentManager().clearSavedStateHandleHolders();
      }

   }
}
