/*
 * Component contract with a single method that injects a RequiredProfileFragment's members.
 */
package com.priravik.priravik.feature.profile.required;

public interface RequiredProfileFragmentComponent {
   void injectRequiredProfileFragment(RequiredProfileFragment fragment);
}
