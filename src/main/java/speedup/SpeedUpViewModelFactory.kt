/*
 * Builds the view model from the response under "extraSpeedUpResponse"; a missing bundle or key
 * yields null.
 */
package speedup

import android.os.Bundle
import com.priravik.priravik.struct.ResponseStruct
import javax.inject.Inject

class SpeedUpViewModelFactory @Inject constructor() {
    fun create(arguments: Bundle?): SpeedUpViewModel =
        SpeedUpViewModel(arguments?.getParcelable<ResponseStruct>("extraSpeedUpResponse"))
}
