/*
 * init has an empty body, so calling it has no effect.
 */
package com.priravik.priravik.feature.profile;

public final class ProfileInitializer {
   public static void init() {
   }
}
