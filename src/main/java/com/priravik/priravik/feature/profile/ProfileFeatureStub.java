/*
 * Empty final class with no members, so it holds no state and no behaviour.
 */
package com.priravik.priravik.feature.profile;

public final class ProfileFeatureStub {
}
