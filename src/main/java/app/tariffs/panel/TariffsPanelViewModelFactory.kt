/*
 * Declares creation of a TariffsPanelViewModel from an optional argument Bundle.
 */
package app.tariffs.panel

import android.os.Bundle

interface TariffsPanelViewModelFactory {
    fun createViewModel(args: Bundle?): TariffsPanelViewModel
}
