/*
 * Base for the photo viewing activity that connects it to Hilt injection. The constructor
 * registers a context-available listener whose callback calls inject(). inject() fetches the
 * activity component through a lazily created component manager and hands the activity to
 * ViewPhotoActivityInjector to fill its fields once. onCreate sets up saved-state handle holders
 * only when the application is a component manager, and onDestroy clears them. The default view
 * model factory is wrapped for Hilt.
 */
package com.priravik.priravik.feature.photo;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.priravik.priravik.feature.core.BaseActivity2;

public abstract class ViewPhotoActivityBase extends BaseActivity2 implements dagger.hilt.internal.GeneratedComponentManagerHolder {

    // this is our manager that handles the injection of activity
    private volatile dagger.hilt.android.internal.managers.ActivityComponentManager componentManager;

    /**
     * Serializes the one-time creation in componentManager(). With the volatile field and the
     * second null check, concurrent first callers end up with the same manager.
     */
    private final Object componentManagerLock = new Object();

    private dagger.hilt.android.internal.managers.SavedStateHandleHolder savedStateHandleHolder;

    // initial injection status :(
    private boolean injected = false;

    ViewPhotoActivityBase() {
        // The listener is registered during construction, so it is in place before the context
        // first becomes available.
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
            // Applications that are not component managers skip holder setup entirely.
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
     * Runs at most once, under the lock. Overriding it swaps the manager for all later generatedComponent() calls.
     */
    protected dagger.hilt.android.internal.managers.ActivityComponentManager createComponentManager() {
        return new dagger.hilt.android.internal.managers.ActivityComponentManager(this);
    }

    protected void inject() {
        if (!injected) {
            // The flag is set before the component call, so repeat or re-entrant calls return at
            // once, and a failed injection is not retried.
            injected = true;
            com.priravik.priravik.feature.photo.ViewPhotoActivityInjector viewPhotoActivityInjector = (com.priravik.priravik.feature.photo.ViewPhotoActivityInjector) generatedComponent();
            // here, injection happens for this activity.
            viewPhotoActivityInjector.injectActivity((ViewPhotoActivity) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Hilt's activity factory wraps the superclass factory, which is passed in as its
        // delegate.
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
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
}
