package com.priravik.priravik.feature.premium;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.priravik.priravik.feature.core.BaseActivity;

import dagger.hilt.android.internal.managers.a_2;
import dagger.hilt.android.internal.managers.h_2;

/**
 * Base for PremiumDetailsActivity that builds its component lazily and injects the activity's
 * fields once.
 */
public abstract class PremiumDetailsBaseActivity extends BaseActivity implements w7.c_2 {
   private volatile a_2 componentManager;
   private final Object componentLock;
   private h_2 lifecycleManager;
   private boolean injected;

   PremiumDetailsBaseActivity() {
      this.componentLock = new Object();
      this.injected = false;
      this.registerContextListener();
   }

   private void registerContextListener() {
      // The listener calls inject() when the context becomes available, so injection is tied to
      // that callback and not to onCreate.
      this.addOnContextAvailableListener(new c.b_2() {
         @Override
         public void a(Context context) {
            PremiumDetailsBaseActivity.this.inject();
         }
      });
   }

   private void injectIfNeeded() {
      // This runs only when the application implements w7.b_2. Otherwise lifecycleManager stays
      // null and onDestroy skips it.
      if (this.getApplication() instanceof w7.b_2) {
         h_2 manager = this.getComponentManager().b();
         this.lifecycleManager = manager;
         if (manager.b()) {
            this.lifecycleManager.c(this.getDefaultViewModelCreationExtras());
         }
      }

   }

   @Override
   public final Object b0() {
      return this.getComponentManager().b0();
   }

   @Override
   public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
      return t7.a_2.a(this, super.getDefaultViewModelProviderFactory());
   }

   /**
    * Double-checked locking: the volatile read skips the lock once a manager is set, and the
    * second check stops two threads from each creating one.
    */
   public final a_2 getComponentManager() {
      if (this.componentManager == null) {
         synchronized(this.componentLock) {
            if (this.componentManager == null) {
               this.componentManager = this.createComponentManager();
            }
         }
      }
      return this.componentManager;
   }

   protected a_2 createComponentManager() {
      return new a_2(this);
   }

   protected void inject() {
      // The flag makes repeat calls a no-op, so fields are assigned once per instance.
      if (!this.injected) {
         this.injected = true;
         PremiumDetailsActivityComponent component = (PremiumDetailsActivityComponent)this.b0();
         component.injectPremiumDetailsActivity((PremiumDetailsActivity)w7.e_2.a(this));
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
      h_2 lifecycleManager = this.lifecycleManager;
      if (lifecycleManager != null) {
         lifecycleManager.a();
      }

   }
}
