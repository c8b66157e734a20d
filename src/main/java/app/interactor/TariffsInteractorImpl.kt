/*
 * Keeps the tariff categories fetched from the server in memory and answers lookups on them.
 * loadTariffs fills tariffGroups on a background coroutine and mirrors the result into
 * commonRepository, while getCachedTariffs can fill it from that store instead. All filtering
 * methods read whatever tariffGroups holds at that moment. Tariff selection falls back in order:
 * the requested ids, then ids saved in shared preferences, then default tariffs. Carrier choice
 * reads the same preferences file.
 */
package app.interactor

import android.content.Context
import app.model.Carrier
import app.model.Tariff
import app.model.TariffCategory
import app.repository.CommonRepository
import app.repository.SessionStorage
import com.priravik.priravik.PriravikApplication
import com.priravik.priravik.api.PriravikApi
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TariffsInteractorImpl(
    private val context: Context,
    private val commonRepository: CommonRepository,
    private val authDataRepository: SessionStorage,
    private val serverApi: PriravikApi
) : TariffDataSource {

    /**
     * Null until a load or getCachedTariffs sets it; every lookup reads it directly, so results
     * change once a load finishes.
     */
    private var tariffGroups: List<TariffCategory>? = null
    /**
     * Written only by the isUseCache setter and read by isReady.
     */
    private var tariffsLoaded = false
    /**
     * Job of the running load, read by isAvailable and by the wait in loadTariffs.
     */
    private var actionJob: Job? = null
    /**
     * Failure of the last load when the server returned nothing, handed to callers that joined a
     * running load; reset at the start of each load.
     */
    private var loadError: Throwable? = null

    /**
     * Clones every tariff with getIsDefault() == 1 across the categories; if none has it, takes a
     * clone of the first category's firstTariff. Returns null rather than an empty list so the
     * elvis chain in filterTariffs can move on.
     */
    private fun findDefaultTariffs(): List<Tariff>? =
        arrayListOf<Tariff>().apply {
            getCategoriesByCarrier()?.forEach { category ->
                category.tariffs?.forEach {
                    if (it.getIsDefault() == 1)
                        add(it.clone())
                }
            }
            if (isEmpty()) {
                getCategoriesByCarrier()?.firstOrNull()?.let {
                    it.firstTariff?.let { tariff ->
                        add(tariff.clone())
                    }
                }
            }
        }.ifEmpty { null }

    /**
     * Reads the string set under key tariffs, drops entries that do not parse as an integer or
     * equal -1, and looks up the rest; for example {"4", "x", "-1"} becomes {4}. With no usable
     * ids it returns null.
     */
    private fun loadTariffsFromPreferences(): List<Tariff>? {
        val prefs = context.getSharedPreferences("priravik", Context.MODE_PRIVATE)
        val stringIds = prefs?.getStringSet("tariffs", LinkedHashSet())
        val tariffIds = stringIds?.mapNotNull {
            val id = it?.toIntOrNull() ?: -1
            if (id != -1) id else null
        }?.toSet()

        return if (!tariffIds.isNullOrEmpty()) {
            filterTariffsByIds(getCategoriesByCarrier(), tariffIds)
        } else
            null
    }

    /**
     * Clones tariffs whose class id is in ids, walking the categories in order. A match in a
     * category whose multiTariffsEnabled is not true leaves the whole function at once with the
     * list built so far: ids {3, 7} with 3 in such a category yield just [3]. No match gives null.
     */
    private fun filterTariffsByIds(
        values: Collection<TariffCategory>?,
        ids: Collection<Int>?
    ): List<Tariff>? =
        arrayListOf<Tariff>().apply {
            values?.forEach { category ->
                category.tariffs?.forEach {
                    if (ids?.contains(it.getClassId()) == true) {
                        add(it.clone())
                        if (category.multiTariffsEnabled != true)
                            return this
                    }
                }
            }
        }.ifEmpty { null }

    /**
     * For -1 it returns the held groups as they are; any other id returns one unnamed category
     * holding the uncloned tariffs that report that carrier. That category may be empty, and the
     * result is null only for -1 with nothing loaded.
     */
    override fun getCategoriesByCarrier(carrierId: Int): List<TariffCategory>? = if (carrierId == -1)
        tariffGroups
    else
        listOf(TariffCategory().apply {
            tariffs = arrayListOf()
            tariffGroups?.forEach { group ->
                group.tariffs?.forEach { tariff ->
                    if (tariff.hasCarrier(carrierId))
                        tariffs?.add(tariff)
                }
            }
        })

    /**
     * Unlike containsId, this goes through filterTariffs, so unknown ids still yield saved or
     * default tariffs.
     */
    override fun getTariffsByIds(ids: Collection<Int>?) =
        filterTariffs(getCategoriesByCarrier(), ids)

    override fun loadTariffs(finished: (Throwable?) -> Unit) {
        if (isAvailable) {
            // A load is already running, so no second one starts; the callback gets that load's
            // failure or null.
            actionJob?.invokeOnCompletion { finished(it ?: loadError) }
            return
        }

        // Exceptions thrown inside the coroutine, such as a failed server call, reach finished
        // through this handler; loadError is not set on that path.
        val coroutineExceptionHandler =
            TariffsExceptionHandler(CoroutineExceptionHandler, finished)

        // GlobalScope.launch with no dispatcher runs on Dispatchers.Default, so finished is called
        // off the caller's thread.
        actionJob = GlobalScope.launch(coroutineExceptionHandler) {
            loadError = null
            tariffGroups = serverApi.getTariffCategories()
            // A null or empty answer clears the stored copy and reports a new Exception, which is
            // also kept in loadError for callers waiting on this job.
            if (!tariffGroups.isNullOrEmpty()) {
                commonRepository.saveTariffs(tariffGroups ?: ArrayList())
                finished(null)
            } else {
                commonRepository.clearTariffs()
                finished(Exception().also { loadError = it })
            }
        }
    }

    override val isReady: Boolean get() = tariffsLoaded

    /**
     * Uses filterTariffsByIds directly, so no fallback tariff counts as a hit, and also needs the
     * owning category to have a non-blank name; a null id gives an empty id list and false.
     */
    override fun containsId(id: Int?) =
        filterTariffsByIds(getCategoriesByCarrier(), listOfNotNull(id)) != null && !getCategoryName(id).isNullOrBlank()

    override fun getCategoryName(id: Int?) = getCategory(id)?.name

    override fun filterTariffs(
        values: Collection<TariffCategory>?,
        ids: Collection<Int>?
    ): List<Tariff> =
        filterTariffsByIds(values, ids)

            //1. Hard Tariff ID
            ?:
            //2. Tariff Ids from preferences
            loadTariffsFromPreferences()
            ?:
            //3. Default tariff ids
            findDefaultTariffs()
            ?: arrayListOf()

    /**
     * Resolves the id to a tariff, with filterTariffs' fallbacks, and then returns the last loaded
     * group that holds a tariff of the same class id. If no tariff is found, the null receiver
     * fails every test and the result is null.
     */
    override fun getCategory(id: Int?): TariffCategory? = getTariffsByIds(listOfNotNull(id))
        .firstOrNull().run {
            getCategoriesByCarrier(-1)?.findLast { group ->
                group.tariffs?.firstOrNull { tariff -> this != null && tariff.getClassId() == this.getClassId() } != null
            }
        }

    /**
     * The carrier id saved under carrier defaults to -1, which makes selectCarrier skip the id
     * match.
     */
    override fun getTariffInfo(tariff: Tariff): Carrier = PriravikApplication.instance.getSharedPreferences(
        "priravik",
        Context.MODE_PRIVATE
    ).getInt("carrier", -1).run { getCarrierFor(tariff, this) }

    /**
     * Reads commonRepository only while tariffGroups is null; an empty stored list is kept as it
     * is, so later calls do not read the store again.
     */
    override suspend fun getCachedTariffs(): List<TariffCategory> {
        if (tariffGroups == null)
            tariffGroups = commonRepository.getTariffs().toList()
        return tariffGroups ?: ArrayList()
    }

    override suspend fun getClassNameAsync(tariffClass: Int, carrierId: Int) =
        serverApi.getTariffInfoUrl(tariffClass, carrierId)

    /**
     * False when there is no login response, no profile, or the flag is null.
     */
    override val isLoading: Boolean get() =
        authDataRepository.getLoginResponse()?.userProfile?.isLoadingEnabled ?: false

    /**
     * True only while the load job is running; a true value makes loadTariffs wait instead of
     * starting another load.
     */
    override val isAvailable: Boolean get() = actionJob?.isActive == true

    /**
     * Throws when the tariff's carriers are null.
     */
    fun getCarrierFor(tariff: Tariff, carrierId: Int): Carrier = selectCarrier(tariff.getCarriers()!!, carrierId)

    /**
     * Picks the carrier with [carrierId], otherwise the default one, otherwise the first.
     */
    fun selectCarrier(carriers: List<Carrier>, carrierId: Int): Carrier {
        // Example: carriers A (id 5) and B (id 9, isDefault 1) with carrierId 7 have no id match,
        // so a copy of B comes back; an empty list throws at the index below.
        if (carrierId != -1) {
            carriers.firstOrNull { it.carrierId == carrierId }?.let { return it.copy() }
        }
        carriers.firstOrNull { it.isDefault == 1 }?.let { return it.copy() }
        return carriers[0].copy()
    }

    /**
     * Matches the code ignoring case and otherwise falls back to the first group, so a null or
     * unknown code still gives a category; the result is null only when no groups are held.
     */
    override fun getCategoryByCode(categoryCode: String?): TariffCategory? =
        tariffGroups?.firstOrNull { it.code?.equals(categoryCode, true) == true } ?: tariffGroups?.firstOrNull()

    /**
     * Reads true when groups are held in memory, but assigning it sets tariffsLoaded, which
     * isReady reports.
     */
    override var isUseCache: Boolean
        get() = !tariffGroups.isNullOrEmpty()
        set(yes) {
            tariffsLoaded = yes
        }

    /**
     * Registered under the CoroutineExceptionHandler key, so launch routes uncaught exceptions to
     * handleException, which passes them to the load callback.
     */
    class TariffsExceptionHandler(
        key: CoroutineContext.Key<*>,
        private val handler: (Throwable?) -> Unit
    ) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) =
            handler(exception)
    }
}
