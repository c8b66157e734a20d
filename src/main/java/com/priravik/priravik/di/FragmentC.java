/*
 * FragmentC defines the per-fragment subcomponent. Its BuilderModule registers it as a child of
 * whichever component installs that module. It also exposes the Builder as Hilt's
 * FragmentComponentBuilder, which FragmentComponentManager uses to build one component for a
 * fragment. Extending FragmentInjectors is what lets FragmentInjection cast the built component
 * and inject fragments that have no generated base.
 */
package com.priravik.priravik.di;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.internal.GeneratedComponent;

/** Hilt's fragment component: injects each fragment with a generated base. */
@FragmentScoped
@Subcomponent(modules = {ViewWithFragmentC.BuilderModule.class})
public interface FragmentC
    extends FragmentComponent,
        GeneratedComponent,
        DefaultViewModelFactories.FragmentEntryPoint,
        ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
        panel.OrderPanelInjector,
        trip.TripBinding,
        com.priravik.priravik.feature.map.OrderMapFragmentInjector,
        com.priravik.priravik.feature.other.web.WebViewFragmentInjector,
        app.payments.details.PaymentDetailsFragmentInjector,
        app.payments.replenish.ReplenishmentFragmentInjector,
        com.priravik.priravik.feature.premium.PremiumProgramFragmentComponent,
        com.priravik.priravik.feature.profile.ProfileFragmentComponent,
        com.priravik.priravik.feature.profile.required.RequiredProfileFragmentComponent,
        FragmentInjectors {

  // Adds no methods, because FragmentComponentBuilder already declares taking the Fragment and
  // build().
  @Subcomponent.Builder
  interface Builder extends FragmentComponentBuilder {}

  // Listing FragmentC as a subcomponent here makes it a child of the component that installs this
  // module.
  @Module(subcomponents = FragmentC.class)
  interface BuilderModule {
    /**
     * Lets Hilt ask for the generic FragmentComponentBuilder and receive this subcomponent's
     * builder.
     */
    @Binds
    FragmentComponentBuilder bind(Builder builder);
  }
}
