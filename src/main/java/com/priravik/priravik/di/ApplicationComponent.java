/*
 * ApplicationComponent is the root Dagger component. The modules in its list supply the bindings
 * visible process-wide, and each interface it extends is an entry point. Code holding the
 * component can therefore cast it to, say, PushTokenInitializer.PushTokenDependencies and read
 * dependencies without field injection. AppComponents.create builds it through the nested Builder,
 * passing the ApplicationContextModule behind the @ApplicationContext Context that AppBindsModule
 * rebinds. @Singleton bindings live per component instance, so building a second component would
 * produce a second, separate set of singletons.
 */
package com.priravik.priravik.di;

import javax.inject.Singleton;

import dagger.Component;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

/**
 * The application's component, as Hilt would generate it for PriravikApplication: every module of
 * the app, the entry points installed in the singleton component, and the builders of the
 * activity-retained and service components below it.
 *
 * NetworkModule is left out: ApiProviders provides the same clients (scoped) by calling it.
 */
@Singleton
@Component(
    modules = {
        ApplicationContextModule.class,
        HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
        AppBindsModule.class,
        AppProvidesModule.class,
        ActivityRetainedC.BuilderModule.class,
        ServiceC.BuilderModule.class,
        com.priravik.priravik.api.ApiProviders.class,
        analytics.AnalyticsModule.class,
        app.di.AddressFeatureFactory.class,
        app.di.AnalyticsFactory.class,
        app.di.AppProviders.class,
        app.di.DataLayerModule.class,
        app.di.DebugFlagsFactory.class,
        app.di.JointTripFactory.class,
        app.di.MainFeatureFactory.class,
        app.di.ProviderFactory.class,
        app.di.SplashProviders.class,
        app.di.TrackingServiceProvider.class,
    })
public interface ApplicationComponent
    extends SingletonComponent,
        GeneratedComponent,
        PriravikApplicationInjector,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
        ServiceComponentManager.ServiceComponentBuilderEntryPoint,
        FragmentGetContextFix.FragmentGetContextFixEntryPoint,
        app.di.SessionInfo,
        feature.payments.sheet.BaseBottomSheetDialogFragment.SheetInjector,
        delivery.options.BaseDeliveryOptionsPanel.PanelInjector,
        com.priravik.priravik.feature.receivers.ReceiversInjector,
        com.priravik.feature.notification.ui.NotificationUiInjector,
        com.priravik.feature.push.google.PushService.PushServiceDependencies,
        com.priravik.feature.push.base.initializer.PushTokenInitializer.PushTokenDependencies,
        com.priravik.feature.push.base.initializer.PushHandlerInitializer.PushHandlerDependencies,
        com.priravik.feature.webview.ui.WebViewModuleInjector {

  // Dagger generates DaggerApplicationComponent.builder() from this interface.
  // ApplicationContextModule is the only module set by hand, because it needs the Application to
  // be constructed.
  @Component.Builder
  interface Builder {
    /**
     * Required: ApplicationContextModule has no no-argument constructor, so calling build()
     * without this call fails with an IllegalStateException.
     */
    Builder applicationContextModule(ApplicationContextModule applicationContextModule);

    /**
     * Each call returns a new component with its own singletons, and AppComponents.create calls it
     * once per create.
     */
    ApplicationComponent build();
  }
}
