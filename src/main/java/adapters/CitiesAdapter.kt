/*
 * Shows a mixed list of country items and city search results as plain text rows, each bound by
 * its runtime type. submitCities swaps the whole list and the query, then rebinds every row. The
 * query only bolds country rows, while a city row bolds the part of its name that matched. Taps go
 * straight to the listener with the row's country, country info or city.
 */
package adapters

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.City
import app.model.Country2
import app.model.CountryInfo

/**
 * The rows of the country and city picker: countries (with their phone code when asked) or
 * cities, the searched part in bold.
 */
class CitiesAdapter(
    items: List<Any>,
    private val showCountryCode: Boolean,
    private val listener: CountrySelectListener,
) : RecyclerView.Adapter<CitiesAdapter.RowHolder>() {

    interface CountrySelectListener {
        fun onCountrySelected(country: Country2)
        fun onCountryInfoSelected(countryInfo: CountryInfo)
        /**
         * Has an empty default, so a picker that lists only countries need not implement it.
         */
        fun onCitySelected(city: City) {}
    }

    class RowHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    private var items: List<Any> = items
    private var query: String = ""

    /** Replaces the rows: CountryResults.Item and CitySearch.Result entries, for [query]. */
    fun submitCities(items: List<Any>, query: String) {
        this.items = items
        this.query = query
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val context = parent.context
        // 16dp converted to pixels for the current screen, e.g. 32 px at density 2.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt()
        val text = TextView(context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(padding, padding, padding, padding)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
        return RowHolder(text)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        when (val item = items[position]) {
            is CountryResults.Item -> {
                // Two spaces split name and code, e.g. name "Kenya" with prefix "254" gives "Kenya
                // +254"; a missing or empty prefix leaves just the name.
                val label = if (showCountryCode && !item.phonePrefix.isNullOrEmpty()) "${item.name}  +${item.phonePrefix}" else item.name
                holder.text.text = highlight(label, query)
                // An item may carry a country, a country info or both; each one present gets its
                // own callback.
                holder.text.setOnClickListener {
                    item.country?.let(listener::onCountrySelected)
                    item.countryInfo?.let(listener::onCountryInfoSelected)
                }
            }
            is CitySearch.Result -> {
                val label = if (item.region.isNotEmpty()) "${item.name}, ${item.region}" else item.name
                holder.text.text = highlight(label, item.highlightedText)
                holder.text.setOnClickListener { listener.onCitySelected(item.city) }
            }
            else -> {
                // Holders are recycled, so an unknown row drops any listener left from an earlier
                // binding.
                holder.text.text = item.toString()
                holder.text.setOnClickListener(null)
            }
        }
    }

    /**
     * Bolds only the first case-insensitive match: "Nairobi, Nairobi County" with "rob" bolds
     * characters 3 to 6. A blank part or no match returns the text unstyled.
     */
    private fun highlight(text: String, part: String): CharSequence {
        if (part.isBlank()) return text
        val start = text.indexOf(part, ignoreCase = true)
        if (start < 0) return text
        return SpannableString(text).apply {
            setSpan(StyleSpan(Typeface.BOLD), start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
