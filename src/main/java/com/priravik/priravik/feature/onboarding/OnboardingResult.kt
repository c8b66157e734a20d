package com.priravik.priravik.feature.onboarding

import android.app.Activity

/** How an onboarding (or the sign-in it led to) ended, as an activity result code. */
enum class OnboardingResult(val code: Int) {
    /** The user took the onboarding's action. */
    Connected(Activity.RESULT_FIRST_USER + 1),

    /** The user closed the onboarding without acting. */
    Skipped(Activity.RESULT_FIRST_USER + 2),

    Registered(Activity.RESULT_FIRST_USER + 3),

    LoggedIn(Activity.RESULT_FIRST_USER + 4),
}
