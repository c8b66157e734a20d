/*
 * Component contract with one method that injects a ProfileFragment's members.
 */
package com.priravik.priravik.feature.profile;

public interface ProfileFragmentComponent {
   void injectProfileFragment(ProfileFragment fragment);
}
