package com.priravik.priravik.di;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.internal.GeneratedComponent;

/** Hilt's view-with-fragment component (views in a fragment); no view of the app is injected yet. */
@ViewScoped
@Subcomponent
public interface ViewWithFragmentC extends ViewWithFragmentComponent, GeneratedComponent {

  @Subcomponent.Builder
  interface Builder extends ViewWithFragmentComponentBuilder {}

  @Module(subcomponents = ViewWithFragmentC.class)
  interface BuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(Builder builder);
  }
}
