/*
 * Reads and records whether each onboarding type has been shown. Nothing stored for a type counts
 * as not shown.
 */
package app.interactor

import app.model.OnboardingDto
import app.repository.OnboardingRepository

class OnboardingInteractorImpl(
    private val onboardingRepository: OnboardingRepository
) : OnboardingInteractor {

    override suspend fun getPromoBanner(type: String): OnboardingDto? = onboardingRepository.get(type)

    override suspend fun isShown(type: String): Boolean = onboardingRepository.get(type)?.isShown == true

    override suspend fun onAction(type: String) {
        // An existing entry keeps its other fields and only gains the shown flag; a missing entry
        // is created with just its type.
        val item = onboardingRepository.get(type)?.copy(isShown = true) ?: OnboardingDto(type = type, isShown = true)
        onboardingRepository.save(item)
    }
}
