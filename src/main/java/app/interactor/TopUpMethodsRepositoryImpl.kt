package app.interactor

import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.struct.KasproTopUpMethod
import javax.inject.Inject
import javax.inject.Singleton

/** The wallet's top-up methods as the server lists them, kept after the first load. */
@Singleton
class TopUpMethodsRepositoryImpl @Inject constructor(private val serverApi: PriravikApi) : TopUpMethodsRepository {

    @Volatile
    private var methods: List<KasproTopUpMethod>? = null

    override suspend fun getTopUpMethods(): List<KasproTopUpMethod> {
        methods?.let { return it }
        loadTopUpMethods(false)
        return methods.orEmpty()
    }

    /** Loads the list from the server; with [onlyRefresh] false a list already loaded is kept. */
    override suspend fun loadTopUpMethods(onlyRefresh: Boolean) {
        if (!onlyRefresh && methods != null) return
        methods = serverApi.getTopUpMethods().methods.orEmpty()
    }
}
