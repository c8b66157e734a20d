package com.priravik.priravik.di;

import androidx.lifecycle.ViewModel;

import com.priravik.priravik.feature.feedback.bindtrip.BindTripViewModel;
import com.priravik.priravik.feature.login.LoginViewModel;
import com.priravik.priravik.feature.trip.call.CallMethodsViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

/**
 * The view models HiltViewModelFactory builds (those with an @Inject constructor that screens get
 * through {@code by viewModels()}): their keys, which the activity's factory checks, and their
 * bindings in the view-model component. A view model missing here falls back to the default factory.
 */
public final class HiltViewModelsModule {
  private HiltViewModelsModule() {}

  @Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoMap
    @ClassKey(LoginViewModel.class)
    @HiltViewModelMap.KeySet
    static boolean loginViewModelKey() {
      return true;
    }

    @Provides
    @IntoMap
    @ClassKey(CallMethodsViewModel.class)
    @HiltViewModelMap.KeySet
    static boolean callMethodsViewModelKey() {
      return true;
    }

    @Provides
    @IntoMap
    @ClassKey(BindTripViewModel.class)
    @HiltViewModelMap.KeySet
    static boolean bindTripViewModelKey() {
      return true;
    }
  }

  @Module
  public interface BindsModule {
    @Binds
    @IntoMap
    @ClassKey(LoginViewModel.class)
    @HiltViewModelMap
    ViewModel loginViewModel(LoginViewModel viewModel);

    @Binds
    @IntoMap
    @ClassKey(CallMethodsViewModel.class)
    @HiltViewModelMap
    ViewModel callMethodsViewModel(CallMethodsViewModel viewModel);

    @Binds
    @IntoMap
    @ClassKey(BindTripViewModel.class)
    @HiltViewModelMap
    ViewModel bindTripViewModel(BindTripViewModel viewModel);
  }
}
