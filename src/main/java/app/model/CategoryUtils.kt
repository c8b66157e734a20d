package app.model

import android.content.Context
import com.priravik.base.R

/**
 * Vehicle category helpers for drivers on the map: the map icon, whether the category is a vehicle
 * (so its bearing means something), and the word for what comes to the client.
 */
object CategoryUtils {

    val instance: CategoryUtils get() = this

    fun getIcon(context: Context?, categoryCode: String?): Int = TariffCategory.getCategoryMapIcon(context, categoryCode)

    fun isValid(categoryCode: String?): Boolean = TariffCategory.isVehicleCategory(categoryCode)

    fun isCategoryValid(categoryCode: String?): Boolean = isValid(categoryCode)

    /** "Courier" for deliveries and services, "Car" for vehicles. */
    fun getTextRes(context: Context?, categoryCode: String?): Int =
        if (isValid(categoryCode)) R.string.category_vehicle else R.string.category_courier
}
