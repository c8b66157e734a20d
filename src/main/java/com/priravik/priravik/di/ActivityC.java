/*
 * Declares Hilt's activity-level subcomponent, one per activity, which holds the @ActivityScoped
 * bindings. It extends the feature injector interfaces and ActivityInjectors, so the component
 * gains an inject method for each of those screens. It installs the fragment and view builder
 * modules, so fragment and view components are created from it. Its Builder is bound to Hilt's
 * ActivityComponentBuilder through BuilderModule, which ActivityRetainedC installs in order to
 * create this component.
 */
package com.priravik.priravik.di;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.internal.GeneratedComponent;

/** Hilt's activity component: injects each activity with a generated base. */
@ActivityScoped
@Subcomponent(
    modules = {
        HiltWrapper_ActivityModule.class,
        HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
        FragmentC.BuilderModule.class,
        ViewC.BuilderModule.class,
    })
public interface ActivityC
    extends ActivityComponent,
        GeneratedComponent,
        DefaultViewModelFactories.ActivityEntryPoint,
        HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
        FragmentComponentManager.FragmentComponentBuilderEntryPoint,
        ViewComponentManager.ViewComponentBuilderEntryPoint,
        com.priravik.priravik.feature.splash.SplashScreenInjector,
        com.priravik.priravik.feature.permission.PermissionsWizardActivityInjector,
        com.priravik.priravik.feature.main.MainActivityInjector,
        com.priravik.priravik.feature.options.additional.AdditionalOptionsInjector,
        com.priravik.priravik.feature.options.extra.ExtraOptionsInjector,
        com.priravik.priravik.feature.other.web.WebViewActivityInjector,
        com.priravik.priravik.feature.payments.account.PaymentAccountActivityInjector,
        com.priravik.priravik.feature.photo.ViewPhotoActivityInjector,
        com.priravik.priravik.feature.preferences.DecorActivityInjector,
        com.priravik.priravik.feature.preferences.PreferencesActivityInjector,
        com.priravik.priravik.feature.premium.PremiumDetailsActivityComponent,
        com.priravik.priravik.feature.profile.ProfileActivityComponent,
        com.priravik.priravik.feature.profile.required.RequiredProfileActivityComponent,
        com.priravik.priravik.feature.tariffs.TariffDescriptionActivityInjector,
        com.priravik.priravik.feature.template.EditFavoriteAddressActivityInjector,
        com.priravik.priravik.feature.ticket.TicketActivityInjector,
        ActivityInjectors {

  // Hilt creates the component through this builder, typed as ActivityComponentBuilder, and hands
  // it the activity before build.
  @Subcomponent.Builder
  interface Builder extends ActivityComponentBuilder {}

  // Declaring ActivityC as a subcomponent here lets any component that installs this module create
  // it.
  @Module(subcomponents = ActivityC.class)
  interface BuilderModule {
    /**
     * Exposes the generated Builder under Hilt's ActivityComponentBuilder type, which
     * ActivityComponentManager's entry point asks for.
     */
    @Binds
    ActivityComponentBuilder bind(Builder builder);
  }
}
