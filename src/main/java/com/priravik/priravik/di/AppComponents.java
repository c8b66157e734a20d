package com.priravik.priravik.di;

import android.app.Application;

import dagger.hilt.android.internal.modules.ApplicationContextModule;

/** Builds the application component; Kotlin can't name the Dagger-generated class, so it calls this. */
public final class AppComponents {
  private AppComponents() {}

  public static Object create(Application application) {
    return DaggerApplicationComponent.builder()
        .applicationContextModule(new ApplicationContextModule(application))
        .build();
  }
}
