package braritix

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.interactor.PhoneProvider
import app.interactor.SessionRepository
import app.model.BitmapOrResource
import app.model.RoutePoint
import com.priravik.base.R
import com.priravik.priravik.feature.phones.PhoneFormatter
import javax.inject.Inject

/**
 * State of the meet point panel, built from the panel's arguments: the point being described, its
 * position in the route, the suggested meet points and whether the contact fields are open.
 */
class BrariTixViewModel(
    args: Bundle?,
    context: Context,
    private val sessionRepository: SessionRepository,
    private val phoneProvider: PhoneProvider
) : ViewModel() {

    private val _point = MutableLiveData(args?.getParcelable<RoutePoint>(EXTRA_POINT))
    val pointLiveData: LiveData<RoutePoint?> = _point

    private val _isExtended = MutableLiveData(args?.getBoolean(EXTRA_EXTENDED_PANEL, false) ?: false)
    val isExtendedLiveData: LiveData<Boolean> = _isExtended

    private val _image = MutableLiveData<BitmapOrResource?>(null)
    /** The picture beside the title; null shows the point placeholder. */
    val imageLiveData: LiveData<BitmapOrResource?> = _image

    private val _chips = MutableLiveData(buildChips(context, args))
    val chipsLiveData: LiveData<List<String>> = _chips

    private val _indexPoint = MutableLiveData(args?.getInt(EXTRA_INDEX_POINT, 0) ?: 0)
    val indexPointLiveData: LiveData<Int> = _indexPoint

    /** The client's own contact can be filled in only when the session knows its phone. */
    private val _isSelf = MutableLiveData(!sessionRepository.getAccount().phone.isNullOrBlank())
    val isSelfLiveData: LiveData<Boolean> = _isSelf

    fun getCountry(): PhoneFormatter? = phoneProvider.getPhoneFormatter()

    /** The client's own name and phone, for "it's me" in the contact fields. */
    fun getSelfContact(): Pair<String?, String?> {
        val name = sessionRepository.getTrackingData()?.name
        val phone = sessionRepository.getAccount().phone?.takeIf { it.isNotBlank() }?.let { "+$it" }
        return name to phone
    }

    private fun buildChips(context: Context, args: Bundle?): List<String> {
        // The tariff's hint for this place comes first; the app's general meet points follow when
        // the caller asks for them.
        val hints = args?.getString(EXTRA_HINT)
            ?.split('\n', ';')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            .orEmpty()
        val defaults = if (args?.getBoolean(EXTRA_REQUEST_DEFAULT_MEET_HINTS, true) != false) {
            context.resources.getStringArray(R.array.meet_point_hints).toList()
        } else {
            emptyList()
        }
        return (hints + defaults).distinct()
    }

    companion object {
        // The argument keys MeetPointsPanel.create writes.
        private const val EXTRA_EXTENDED_PANEL = "extraExtendedPanel"
        private const val EXTRA_INDEX_POINT = "extraIndexPoint"
        private const val EXTRA_POINT = "extraPoint"
        private const val EXTRA_HINT = "extraHint"
        private const val EXTRA_REQUEST_DEFAULT_MEET_HINTS = "extraRequestDefaultMeetHints"
    }
}

/** Builds the panel's view model from the panel's arguments. */
class BrariTixViewModelFactory @Inject constructor(
    private val context: Context,
    private val sessionRepository: SessionRepository,
    private val phoneProvider: PhoneProvider
) {
    fun create(args: Bundle?): BrariTixViewModel =
        BrariTixViewModel(args, context.applicationContext, sessionRepository, phoneProvider)
}
