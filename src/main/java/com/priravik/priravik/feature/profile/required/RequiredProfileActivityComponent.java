/*
 * Component contract whose one method injects a RequiredProfileActivity's members.
 */
package com.priravik.priravik.feature.profile.required;

public interface RequiredProfileActivityComponent {
   void injectRequiredProfileActivity(RequiredProfileActivity activity);
}
