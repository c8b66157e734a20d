package com.priravik.priravik.feature.payments.account;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import c.b_2;

import com.priravik.priravik.feature.core.BaseActivity;

/**
 * Base for PaymentAccountActivity. The listener added in the constructor runs inject() once a
 * context is available, so fields are set before any code that follows super.onCreate.
 */
public abstract class PaymentAccountActivityBase extends BaseActivity implements w7.c_2 {

    // this is our manager that handles the injection of activity
    private volatile dagger.hilt.android.internal.managers.ActivityComponentManager componentManager;

    /**
     * Dedicated lock, so creating componentManager never synchronizes on the activity itself.
     */
    private final Object componentManagerLock = new Object();

    private dagger.hilt.android.internal.managers.SavedStateHandleHolder savedStateHandleHolder;

    // initial injection status :(
    private boolean injected = false;

    PaymentAccountActivityBase() {
        registerContextListener();
    }

    /*
     * this method adds a listener to observe if context is ready and then triggers injection
     */
    private void registerContextListener() {
        addOnContextAvailableListener(new b_2() {
            @Override
            public void a(Context context) {
                inject();
            }
        });
    }

    private void initSavedStateHandleHolder() {
        if (getApplication() instanceof w7.b_2) {
            savedStateHandleHolder = componentManager().getSavedStateHandleHolder();
            // Extras are set only while the holder reports invalid; a valid holder keeps the ones
            // it has.
            if (savedStateHandleHolder.isInvalid()) {
                savedStateHandleHolder.setExtras(getDefaultViewModelCreationExtras());
            }
        }
    }

    @Override
    public final Object b0() {
        return componentManager().generatedComponent();
    }

    public final dagger.hilt.android.internal.managers.ActivityComponentManager componentManager() {
        // Double-checked: the volatile read lets later calls skip the lock, and the second check
        // stops two threads from each creating a manager.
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
     * Called at most once, under the lock. An override changes the manager behind every later b0()
     * call.
     */
    protected dagger.hilt.android.internal.managers.ActivityComponentManager createComponentManager() {
        return new dagger.hilt.android.internal.managers.ActivityComponentManager(this);
    }

    protected void inject() {
        // The listener may fire again, and this flag keeps field assignment to one run per
        // instance.
        if (!injected) {
            injected = true;
            PaymentAccountActivityInjector paymentAccountActivityInjector = (PaymentAccountActivityInjector) b0();
            // here, injection happens for this activity.
            paymentAccountActivityInjector.injectActivity((PaymentAccountActivity) w7.e_2.a(this));
          }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, by which point inject() has already run through the listener.
        initSavedStateHandleHolder();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stays null when onCreate skipped the holder because the application check failed.
        if (savedStateHandleHolder != null) {
            savedStateHandleHolder.clear();
        }
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return t7.a_2.a(this, super.getDefaultViewModelProviderFactory());
    }
}
