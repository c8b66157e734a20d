/*
 * Analytics hooks for the tariff screen: opening it, the info tap, selection and confirmation.
 */
package app.analytics

import android.os.Bundle
import app.model.Tariff

interface TariffAnalytics {

    fun onTariffsOpened(bundle: Bundle?)

    fun onTariffInfoClick()

    fun onTariffsConfirmed(tariffList: List<Tariff>)

    fun onTariffSelected(tariff: Int, multiple: Boolean, idList: List<Int>)
}
