package app.interactor

import app.model.OnboardingDto

/** Onboarding screens and promo banners by type, and whether the user has been through them. */
interface OnboardingInteractor {
    suspend fun getPromoBanner(type: String): OnboardingDto?
    suspend fun getOnboardingState(type: String): OnboardingDto? = getPromoBanner(type)
    suspend fun isShown(type: String): Boolean
    suspend fun isCompleted(type: String): Boolean = isShown(type)
    /** The user acted on the onboarding: it counts as shown from now on. */
    suspend fun onAction(type: String)
}
