/*
 * Dagger assisted factory that builds DeliveryOptionsViewModel from a fragment's arguments bundle.
 */
package delivery.options

import android.os.Bundle
import dagger.assisted.AssistedFactory

@AssistedFactory
interface DeliveryOptionsViewModelFactory {
    fun createViewModel(args: Bundle): DeliveryOptionsViewModel
}
