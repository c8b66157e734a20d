package com.priravik.priravik.feature.order_service;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import base.BaseFragment;

import trip.TripBinding;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import w7.c_2;
import w7.d_2;
import w7.e_2;

public abstract class OrderServiceFragmentBase extends BaseFragment {
  private ContextWrapper contextWrapper;

  private boolean injected = false;

  private void initContextWrapper() {
    // The first wrapper is kept for the fragment's lifetime; later attaches never rebuild it.
    if (contextWrapper == null) {
      contextWrapper = FragmentComponentManager.b(super.getContext(), this);
      contextAvailable = q7.a_2.a(super.getContext());
    }
  }

  private boolean contextAvailable;

  @Override
  public Context getContext() {
    // Null only when there is no context and contextAvailable is false; otherwise the first
    // wrapper is returned.
    if (super.getContext() == null && !contextAvailable) {
      return null;
    }
    initContextWrapper();
    return contextWrapper;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    initContextWrapper();
    inject();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Holds on the first attach, or when reattaching to the activity the existing wrapper came
    // from.
    d_2.d(contextWrapper == null
        || FragmentComponentManager.d(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
    initContextWrapper();
    inject();
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
    // Inflation uses a clone bound to the context from FragmentComponentManager.c instead of the
    // original inflater.
    return inflater.cloneInContext(FragmentComponentManager.c(inflater, this));
  }

  @Override
  protected void inject() {
    // Both onAttach overloads call this; the flag limits it to one injection.
    if (!injected) {
      injected = true;
      // The host's b0() result must be a TripBinding and this an OrderServiceFragment, or the
      // casts throw.
      TripBinding component = ((TripBinding) ((c_2) e_2.a(this)).b0());
      component.injectOrderServiceFragment((OrderServiceFragment) e_2.a(this));
    }
  }
}
