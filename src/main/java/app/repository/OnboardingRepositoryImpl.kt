/*
 * Resolves an onboarding entry by type from local storage, then from two remote-config JSON lists
 * in turn. Entries found in remote config are returned without being saved here.
 */
package app.repository

import app.model.OnboardingDto
import resource.StringResource
import app.remoteconfig.GetObjectFromRemoteConfigUseCase
import com.google.gson.reflect.TypeToken
import com.google.gson.Gson

class OnboardingRepositoryImpl(
    private val localDataSource: LocalDataSource,
    private val localStringsDataSource: StringsDataSource,
    private val getObjectFromRemoteConfigUseCase: GetObjectFromRemoteConfigUseCase,
) : OnboardingRepository {

    /**
     * The elvis chain stops at the first non-null result, so the second remote-config key is read
     * only when both earlier sources miss.
     */
    override suspend fun get(type: String): OnboardingDto? {
        return localDataSource.getOnboarding(type) ?: fetchFromRemoteConfig(
            key = "sharedOnboarding",
            type = type
        ) ?: fetchFromRemoteConfig(
            key = "kasproOnboarding",
            type = type
        )
    }

    override fun getStringResource(type: String, resource: String): StringResource =
        localStringsDataSource.getStringResource(type, resource)

    override suspend fun save(item: OnboardingDto) {
        localDataSource.saveOnboarding(item)
    }

    private fun fetchFromRemoteConfig(key: String, type: String): OnboardingDto? {
        var data = getObjectFromRemoteConfigUseCase(key)
        if (data.isNullOrEmpty()) data = ""

        val gson = Gson()
        // Malformed JSON gives null instead of throwing, as does a list with no entry of the
        // requested type.
        return runCatching {
            gson.fromJson<List<OnboardingDto>>(data, OnboardingListType().type)
        }.getOrNull()?.find { item ->
            item.type == type
        }
    }

    /**
     * Subclass captures the generic list type so Gson can build a typed list at runtime.
     */
    private class OnboardingListType: TypeToken<List<OnboardingDto>>()
}
