/*
 * Base for the permissions wizard activity that connects it to Hilt injection. A context-available
 * listener, registered in the constructor, calls inject(). inject() takes the component from a
 * lazily created component manager and passes the activity to PermissionsWizardActivityInjector,
 * which sets its fields once. onCreate and onDestroy set up and clear saved-state handle holders,
 * but only when the application is a component manager. The view model factory is wrapped for
 * Hilt.
 */
package com.priravik.priravik.feature.permission;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.priravik.priravik.feature.core.BaseActivity;

public abstract class PermissionsWizardActivityBase extends BaseActivity implements dagger.hilt.internal.GeneratedComponentManagerHolder {

    // this is our manager that handles the injection of activity
    private volatile dagger.hilt.android.internal.managers.ActivityComponentManager componentManager;

    /**
     * Lock for the double-checked creation in componentManager(). The volatile field publishes the
     * manager to other threads.
     */
    private final Object componentManagerLock = new Object();

    // initial injection status :(
    private boolean injected = false;

    PermissionsWizardActivityBase() {
        // Registering here means the listener already exists when the context first becomes
        // available, which is what triggers injection.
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
            // This is skipped for applications that are not component managers, and onDestroy
            // applies the same test.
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
     * Called at most once, under the lock, by componentManager(). A subclass override chooses the
     * manager that every generatedComponent() call returns from.
     */
    protected dagger.hilt.android.internal.managers.ActivityComponentManager createComponentManager() {
        return new dagger.hilt.android.internal.managers.ActivityComponentManager(this);
    }

    protected void inject() {
        if (!injected) {
            // The flag is set before injecting, so later listener or direct calls do nothing, and
            // an injection that throws is not retried.
            injected = true;
            PermissionsWizardActivityInjector permissionsWizardActivityInjector = (PermissionsWizardActivityInjector) generatedComponent();
            permissionsWizardActivityInjector.injectActivity(dagger.hilt.internal.UnsafeCasts.<PermissionsWizardActivity>unsafeCast(this));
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
        // Only an application with a generated component set the holders up in onCreate.
        if (getApplication() instanceof dagger.hilt.internal.GeneratedComponentManager) {
            componentManager().clearSavedStateHandleHolders();
        }
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Hilt's activity factory receives the superclass factory as its delegate.
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }
}
