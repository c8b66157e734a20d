/*
 * Declares Hilt's view-model subcomponent. It installs Hilt's view-model factory module and the
 * app's HiltViewModelBindings, and exposes the factories entry point that HiltViewModelFactory
 * reads to find each view model's provider. Bindings marked @ViewModelScoped last as long as one
 * component instance.
 */
package com.priravik.priravik.di;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.internal.GeneratedComponent;

/** Hilt's view-model component: one per view model made by HiltViewModelFactory. */
@ViewModelScoped
@Subcomponent(
    modules = {
        HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
        HiltViewModelBindings.class,
    })
public interface ViewModelC
    extends ViewModelComponent,
        GeneratedComponent,
        HiltViewModelFactory.ViewModelFactoriesEntryPoint {

  @Subcomponent.Builder
  interface Builder extends ViewModelComponentBuilder {}

  @Module(subcomponents = ViewModelC.class)
  interface BuilderModule {
    /**
     * Hilt's generic ViewModelComponentBuilder is served by this subcomponent's builder.
     */
    @Binds
    ViewModelComponentBuilder bind(Builder builder);
  }
}
