/*
 * Installs the lifecycle and saved-state modules, HiltViewModelKeys, and the ActivityC and
 * ViewModelC builder modules, and its entry point hands out ActivityComponentBuilder so activity
 * components are created from it.
 */
package com.priravik.priravik.di;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.internal.GeneratedComponent;

/** Hilt's activity-retained component: lives across configuration changes, parent of activities and view models. */
@ActivityRetainedScoped
@Subcomponent(
    modules = {
        HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
        HiltWrapper_ActivitySavedStateHandleModule.class,
        HiltViewModelKeys.class,
        ActivityC.BuilderModule.class,
        ViewModelC.BuilderModule.class,
    })
public interface ActivityRetainedC
    extends ActivityRetainedComponent,
        GeneratedComponent,
        ActivityComponentManager.ActivityComponentBuilderEntryPoint,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {

  // Hilt builds this component through the ActivityRetainedComponentBuilder type that is bound
  // below.
  @Subcomponent.Builder
  interface Builder extends ActivityRetainedComponentBuilder {}

  // Installing this module in a parent component lets it create ActivityRetainedC.
  @Module(subcomponents = ActivityRetainedC.class)
  interface BuilderModule {
    /**
     * Hilt looks the builder up by this type, not by Builder.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(Builder builder);
  }
}
