/*
 * Static setters that write a DebugManager and a SoundManager straight into PlaySoundService's
 * package-visible fields, overwriting any earlier value, null included.
 */
package com.priravik.priravik.feature.services;

import debug.DebugManager;

import app.notification.SoundManager;

/** Sets the injected fields of {@link PlaySoundService}. */
public final class PlaySoundServiceFieldInjector {
  public static void injectDebugManager(PlaySoundService instance, DebugManager debugManager) {
    instance.debugManager = debugManager;
  }

  public static void injectSoundManager(PlaySoundService instance, SoundManager soundManager) {
    instance.soundManager = soundManager;
  }
}
