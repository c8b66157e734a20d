/*
 * Component contract whose single method injects the members of a ProfileActivity.
 */
package com.priravik.priravik.feature.profile;

public interface ProfileActivityComponent {
   void injectProfileActivity(ProfileActivity activity);
}
