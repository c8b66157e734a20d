/*
 * Injects activities derived from BaseActivity2 from their activity component.
 * ActivityInjection.inject takes the component the activity reports, casts it to ActivityInjectors
 * and chooses by runtime type which inject overload runs. An overload chosen at compile time for a
 * BaseActivity2 value would set only BaseActivity2's fields, so the subclass's own fields would
 * stay empty.
 */
package com.priravik.priravik.di

import com.priravik.priravik.feature.address_search.AddressSearchActivity
import com.priravik.priravik.feature.address_text_search.AddressTextSearchActivity
import com.priravik.priravik.feature.chat.ChatActivity
import com.priravik.priravik.feature.confirm_driver.ConfirmDriverActivity
import com.priravik.priravik.feature.core.BaseActivity2
import com.priravik.priravik.feature.cpf.CPFActivity
import com.priravik.priravik.feature.cpf.ConfirmIdentityActivity
import com.priravik.priravik.feature.debug.DebugActivity
import com.priravik.priravik.feature.feedback.FeedBackActivity
import com.priravik.priravik.feature.identity.IdentityActivity
import com.priravik.priravik.feature.login.LoginActivity
import com.priravik.priravik.feature.notifications.NotificationsActivity
import com.priravik.priravik.feature.onboarding.OnboardingActivity
import com.priravik.priravik.feature.trip.TripActivity
import com.priravik.priravik.feature.edittrip.EditTripActivity
import com.priravik.priravik.feature.joint_trip.JointTripInfoActivity

/**
 * Members injection, from the activity component, for the activities that have no generated base
 * of their own (what Hilt generates for an @AndroidEntryPoint activity). Each one with injected
 * fields of its own has its method; the others get BaseActivity2's fields.
 */
interface ActivityInjectors {
    /**
     * Fallback for any BaseActivity2 subclass not listed below; members injection on this type
     * sets only fields declared on BaseActivity2 and its supertypes.
     */
    fun inject(activity: BaseActivity2)
    fun inject(activity: AddressSearchActivity)
    fun inject(activity: AddressTextSearchActivity)
    fun inject(activity: ChatActivity)
    fun inject(activity: ConfirmDriverActivity)
    fun inject(activity: CPFActivity)
    fun inject(activity: ConfirmIdentityActivity)
    fun inject(activity: DebugActivity)
    fun inject(activity: FeedBackActivity)
    fun inject(activity: IdentityActivity)
    fun inject(activity: LoginActivity)
    fun inject(activity: NotificationsActivity)
    fun inject(activity: OnboardingActivity)
    fun inject(activity: TripActivity)
    fun inject(activity: EditTripActivity)
    fun inject(activity: JointTripInfoActivity)
}

/**
 * Call it with each BaseActivity2 whose generated component is ready.
 */
object ActivityInjection {
    fun inject(activity: BaseActivity2) {
        // The cast relies on the generated component implementing ActivityInjectors, as ActivityC
        // does; otherwise it throws ClassCastException.
        val injector = activity.generatedComponent() as ActivityInjectors
        // Each branch smart-casts the activity so the matching overload is called, and the first
        // matching branch wins, so a listed class must come before any listed class it extends. An
        // activity with injected fields of its own needs both a method in ActivityInjectors and a
        // branch here, or it falls to the else branch.
        when (activity) {
            is AddressSearchActivity -> injector.inject(activity)
            is AddressTextSearchActivity -> injector.inject(activity)
            is ChatActivity -> injector.inject(activity)
            is ConfirmDriverActivity -> injector.inject(activity)
            is CPFActivity -> injector.inject(activity)
            is ConfirmIdentityActivity -> injector.inject(activity)
            is DebugActivity -> injector.inject(activity)
            is FeedBackActivity -> injector.inject(activity)
            is IdentityActivity -> injector.inject(activity)
            is LoginActivity -> injector.inject(activity)
            is NotificationsActivity -> injector.inject(activity)
            is OnboardingActivity -> injector.inject(activity)
            is TripActivity -> injector.inject(activity)
            is EditTripActivity -> injector.inject(activity)
            is JointTripInfoActivity -> injector.inject(activity)
            else -> injector.inject(activity)
        }
    }
}
