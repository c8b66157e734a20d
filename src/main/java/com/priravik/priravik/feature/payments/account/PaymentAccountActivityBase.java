/*
 * Base for the payment account activity that connects it to Hilt dependency injection. The
 * constructor registers a context-available listener that calls inject(). inject() gets the
 * activity component from a component manager that is created lazily and shared, then hands the
 * activity to PaymentAccountActivityInjector so its fields are filled once. onCreate sets up
 * saved-state handle holders only when the application is a component manager, and onDestroy
 * clears them. The default view model factory is wrapped so Hilt view models resolve.
 */
package com.priravik.priravik.feature.payments.account;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.priravik.priravik.feature.core.BaseActivity;

public abstract class PaymentAccountActivityBase extends BaseActivity implements dagger.hilt.internal.GeneratedComponentManagerHolder {

    // this is our manager that handles the injection of activity
    private volatile dagger.hilt.android.internal.managers.ActivityComponentManager componentManager;

    /**
     * Guards the one-time creation in componentManager(). The volatile field plus the second null
     * check inside the lock means that concurrent first callers all get the same manager.
     */
    private final Object componentManagerLock = new Object();

    private dagger.hilt.android.internal.managers.SavedStateHandleHolder savedStateHandleHolder;

    // initial injection status :(
    private boolean injected = false;

    PaymentAccountActivityBase() {
        // Registering from the constructor puts the listener in place before the context can
        // become available, so the first availability triggers injection.
        registerContextListener();
    }

    /*
     * this method adds a listener to observe if context is ready and then triggers injection
     */
    private void registerContextListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                inject();
            }
        });
    }

    private void initSavedStateHandleHolder() {
        if (getApplication() instanceof dagger.hilt.internal.GeneratedComponentManager) {
            // Application classes that are not component managers skip this, so no holder is set
            // up for them.
            componentManager().initSavedStateHandleHolders();
        }
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    public final dagger.hilt.android.internal.managers.ActivityComponentManager componentManager() {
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
     * Called at most once, under the lock. An override changes the manager behind every later generatedComponent()
     * call.
     */
    protected dagger.hilt.android.internal.managers.ActivityComponentManager createComponentManager() {
        return new dagger.hilt.android.internal.managers.ActivityComponentManager(this);
    }

    protected void inject() {
        if (!injected) {
            // The flag is set before the component call, so a repeat or re-entrant call does
            // nothing, and an injection that throws is not retried.
            injected = true;
            PaymentAccountActivityInjector paymentAccountActivityInjector = (PaymentAccountActivityInjector) generatedComponent();
            // here, injection happens for this activity.
            paymentAccountActivityInjector.injectActivity((PaymentAccountActivity) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
          }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSavedStateHandleHolder();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        componentManager().clearSavedStateHandleHolders();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Hilt's activity factory receives the superclass factory as its delegate instead of
        // replacing it outright.
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }
}
