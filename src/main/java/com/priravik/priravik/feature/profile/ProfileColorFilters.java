/*
 * Builds a BlendModeColorFilter from a colour and a blend mode; both classes need API 29 or later.
 */
package com.priravik.priravik.feature.profile;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

public final class ProfileColorFilters {
   public static BlendModeColorFilter createBlendModeFilter(int color, BlendMode mode) {
      return new BlendModeColorFilter(color, mode);
   }
}
