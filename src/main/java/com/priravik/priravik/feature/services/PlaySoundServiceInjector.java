package com.priravik.priravik.feature.services;

/**
 * Injects the dependencies of {@link PlaySoundService}.
 */
public interface PlaySoundServiceInjector {
  /**
   * The result of b0() is cast to this type, so it must implement it.
   */
  void injectPlaySoundService(PlaySoundService playSoundService);
}
