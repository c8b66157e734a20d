package com.priravik.priravik.di;

import android.content.Context;

import dagger.Binds;
import dagger.Module;
import dagger.hilt.android.qualifiers.ApplicationContext;

/** Bindings the app's modules need that no module provides. */
@Module
public interface AppBindingsModule {
  /** The modules take a plain Context; it is the application's. */
  @Binds
  Context context(@ApplicationContext Context context);
}
