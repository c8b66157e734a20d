/*
 * Holds the panel's state. It unpacks the fragment arguments into the initial comment and hint,
 * and into the options paired with the current order. It then collects the typed comment and the
 * selected options by id. submit signals errorLiveData when the comment is blank and orderLiveData
 * when an option is invalid; both can fire in one call. resultLiveData is signalled only when
 * neither check fails.
 */
package delivery.options

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.interactor.OrderInteractor
import app.model.Option
import app.model.Order2
import com.priravik.priravik.feature.core.BaseViewModel
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

class DeliveryOptionsViewModel @AssistedInject constructor(
    @Assisted args: Bundle,
    private val orderInteractor: OrderInteractor
) : BaseViewModel() {

    private val commentData: MutableLiveData<Pair<String, String?>> = MutableLiveData()
    val commentLiveData: LiveData<Pair<String, String?>> = commentData

    private val optionsData: MutableLiveData<Pair<List<Option>, Order2>> = MutableLiveData()
    val optionsLiveData: LiveData<Pair<List<Option>, Order2>> = optionsData

    private val errorData: MutableLiveData<Unit> = MutableLiveData()
    val errorLiveData: LiveData<Unit> = errorData

    private val orderData: MutableLiveData<Order2> = MutableLiveData()
    val orderLiveData: LiveData<Order2> = orderData

    private val resultData: MutableLiveData<Pair<String, List<Option>>> = MutableLiveData()
    val resultLiveData: LiveData<Pair<String, List<Option>>> = resultData

    /**
     * Stays null until the view first reports text, and null counts as blank in submit.
     */
    private var comment: String? = null
    /**
     * Keyed by option id, so a later selection replaces an earlier one for the same id.
     * mutableMapOf keeps the order in which each id was first added.
     */
    private val selectedOptions: MutableMap<Int, Option> = mutableMapOf()

    init {
        val comment = args.getString("EXTRA_COMMENT").orEmpty()
        val commentHint = args.getString("EXTRA_COMMENT_HINT").orEmpty()
        val options = args.getParcelableArrayList<Option>("EXTRA_OPTIONS").orEmpty()

        // Missing arguments arrive here as empty strings.
        commentData.value = comment to commentHint
        optionsData.value = options to orderInteractor.getOrder()
    }

    fun setComment(comment: String) {
        this.comment = comment
    }

    fun selectOption(option: Option) {
        selectedOptions[option.id] = option
    }

    fun submit() {
        if (comment.isNullOrBlank()) {
            errorData.value = Unit
        }

        // An option is invalid when it is required and unfilled and was never selected,
        // or when its selected state is still required and unfilled
        val invalidOption = optionsData.value?.first?.firstOrNull {
            val selectedOption = selectedOptions[it.id]
            // && binds tighter than ||. For example, a required, unfilled option that was later
            // selected in a filled state passes the check. If it was never selected, it fails.
            it.isRequiredUnfilled() && selectedOption == null || selectedOption?.isRequiredUnfilled() == true
        }
        if (invalidOption != null) {
            orderData.value = orderInteractor.getOrder()
        }

        if (!comment.isNullOrBlank() && invalidOption == null) {
            // Only options the user touched are returned, in first-selection order; untouched
            // options are left out.
            resultData.value = comment!! to selectedOptions.values.toList()
        }
    }

}
