package com.priravik.priravik.di;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.internal.GeneratedComponent;

/** Hilt's view component (views in an activity); no view of the app is injected yet. */
@ViewScoped
@Subcomponent
public interface ViewC extends ViewComponent, GeneratedComponent {

  @Subcomponent.Builder
  interface Builder extends ViewComponentBuilder {}

  @Module(subcomponents = ViewC.class)
  interface BuilderModule {
    @Binds
    ViewComponentBuilder bind(Builder builder);
  }
}
