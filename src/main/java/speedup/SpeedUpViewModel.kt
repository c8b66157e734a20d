package speedup

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.model.TariffCategory
import com.priravik.priravik.struct.ResponseStruct

/**
 * The speed-up offer for a trip: either the price may rise up to the server's maximum
 * ([SpeedUpMode.NotMore]), or the client adds a chosen number of steps to it ([SpeedUpMode.Manual]).
 */
class SpeedUpViewModel(private val response: ResponseStruct?) : ViewModel() {

    /** The slider: amounts added per step from [min] to [max], starting at step [index]. */
    data class SliderState(
        val min: Double,
        val max: Double,
        val isMinMaxVisible: Boolean,
        val step: Double,
        val index: Int,
        val currency: String?
    )

    private val price = response?.price ?: 0.0
    private val step = response?.step?.takeIf { it > 0 } ?: 1.0
    // At least two steps, so the slider always has a range to move in.
    private val maxAddition = ((response?.maxPrice ?: 0.0) - price).coerceAtLeast(2 * step)
    private var addition = step

    private val modeData = MutableLiveData<Pair<SpeedUpMode, Boolean>>()
    val modeAndVisibility: LiveData<Pair<SpeedUpMode, Boolean>> = modeData

    val switchVisible: LiveData<Boolean> = MutableLiveData(response != null)
    val switchText: LiveData<String?> = MutableLiveData(response?.title)
    val iconRes: LiveData<Int?> = MutableLiveData(response?.categoryName?.let { TariffCategory.getCategoryIcon(null, it) })

    val sliderState: LiveData<SliderState> = MutableLiveData(
        SliderState(step, maxAddition, maxAddition > step, step, 0, response?.currencyCode)
    )

    private val priceData = MutableLiveData<Pair<Double, String?>>()
    val priceState: LiveData<Pair<Double, String?>> = priceData

    private val collapseData = MutableLiveData<Unit>()
    /** Emits when there is nothing to offer and the sheet should close. */
    val collapseRequests: LiveData<Unit> = collapseData

    init {
        if (response == null) {
            collapseData.value = Unit
        } else {
            val mode = if (response.mode.equals(SpeedUpMode.Manual.code, ignoreCase = true)) SpeedUpMode.Manual else SpeedUpMode.NotMore
            modeData.value = mode to false
            updatePrice(mode)
        }
    }

    private fun updatePrice(mode: SpeedUpMode) {
        priceData.value = when (mode) {
            SpeedUpMode.NotMore -> price + maxAddition
            SpeedUpMode.Manual -> price + addition
        } to response?.currencyCode
    }

    fun selectMode(context: Context, mode: SpeedUpMode) {
        if (modeData.value?.first == mode) return
        modeData.value = mode to true
        updatePrice(mode)
    }

    /** [steps] is one-based: one step adds [step] to the price. */
    fun onSliderProgress(steps: Int) {
        addition = (steps * step).coerceAtMost(maxAddition)
        modeData.value?.first?.let { updatePrice(it) }
    }

    /** The amount the client agrees to add in the current mode. */
    fun getCurrentPrice(): Double? = when (modeData.value?.first) {
        SpeedUpMode.NotMore -> maxAddition
        SpeedUpMode.Manual -> addition
        null -> null
    }

    /** What the server gets for [mode]: the highest total price, or the chosen total. */
    fun valueFor(mode: SpeedUpMode): Int = when (mode) {
        SpeedUpMode.NotMore -> (price + maxAddition).toInt()
        SpeedUpMode.Manual -> (price + addition).toInt()
    }
}
