package com.priravik.priravik.di;

import com.priravik.priravik.PriravikApplication;

/** Fills the application's injected fields; the application component implements it. */
public interface PriravikApplicationInjector {
  void injectPriravikApplication(PriravikApplication application);
}
