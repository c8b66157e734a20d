/*
 * Declares Hilt's service-level subcomponent, scoped with @ServiceScoped. It injects the
 * play-sound and tracking services through their injector interfaces, and its builder is offered
 * under Hilt's generic builder type.
 */
package com.priravik.priravik.di;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.internal.GeneratedComponent;

/** Hilt's service component: injects each service with a generated base. */
@ServiceScoped
@Subcomponent
public interface ServiceC
    extends ServiceComponent,
        GeneratedComponent,
        com.priravik.priravik.feature.services.PlaySoundServiceInjector,
        com.priravik.priravik.feature.services.tracking.TrackingServiceInjector {

  @Subcomponent.Builder
  interface Builder extends ServiceComponentBuilder {}

  @Module(subcomponents = ServiceC.class)
  interface BuilderModule {
    /**
     * When Hilt asks for a ServiceComponentBuilder, this binding hands over this subcomponent's
     * builder.
     */
    @Binds
    ServiceComponentBuilder bind(Builder builder);
  }
}
