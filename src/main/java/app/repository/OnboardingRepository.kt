/*
 * Contract for finding onboarding entries by type, saving them, and looking up their strings.
 */
package app.repository

import app.model.OnboardingDto
import resource.StringResource

interface OnboardingRepository {
    suspend fun get(type: String): OnboardingDto?
    fun getStringResource(type: String, resource: String): StringResource
    suspend fun save(item: OnboardingDto)
}
