/*
 * Base for the preferences activity that connects it to Hilt injection. The constructor registers
 * a context-available listener that calls inject(). inject() gets the activity component from a
 * lazily created component manager and passes the activity to PreferencesActivityInjector to set
 * its fields once. onCreate sets up saved-state handle holders only when the application is a
 * component manager, and onDestroy clears them. The default view model factory is wrapped so Hilt
 * view models resolve.
 */
package com.priravik.priravik.feature.preferences;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.priravik.priravik.feature.core.BaseActivity;

public abstract class PreferencesActivityBase extends BaseActivity implements dagger.hilt.internal.GeneratedComponentManagerHolder {

    // this is our manager that handles the injection of activity
    private volatile dagger.hilt.android.internal.managers.ActivityComponentManager componentManager;

    /**
     * Guards the one-time creation in componentManager(). The volatile field plus the inner null
     * check give concurrent first callers one shared manager.
     */
    private final Object componentManagerLock = new Object();

    private dagger.hilt.android.internal.managers.SavedStateHandleHolder savedStateHandleHolder;

    // initial injection status :(
    private boolean injected = false;

    PreferencesActivityBase() {
        // Registration happens in the constructor, so the listener is present when the context
        // first becomes available and can trigger injection.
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
            // Applications that are not component managers skip this step.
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
     * At most one call, inside the lock. Overrides set the manager behind generatedComponent().
     */
    protected dagger.hilt.android.internal.managers.ActivityComponentManager createComponentManager() {
        return new dagger.hilt.android.internal.managers.ActivityComponentManager(this);
    }

    protected void inject() {
        if (!injected) {
            // The flag is set before injecting, so later calls return immediately, and a failed
            // injection is not attempted again.
            injected = true;
            PreferencesActivityInjector preferencesActivityInjector = (PreferencesActivityInjector) generatedComponent();
            // here, injection happens for this activity.
            preferencesActivityInjector.injectActivity((PreferencesActivity) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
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
        // Hilt's activity factory keeps the superclass factory as its delegate.
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }
}
