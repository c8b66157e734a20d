/*
 * Formats and checks phone numbers against a list of country phone formats. Input is reduced to
 * its ASCII digits and, for formatting, a leading prefix may be rewritten. A country is then
 * chosen, first among those whose mcc equals the device's or whose code equals the selected
 * language code, and otherwise among all countries, by a format prefix the digits start with. That
 * format's masks fill in the digits. checkMatchState and toLocalNumber reuse the same digit
 * extraction and country lookup. updateCountryInfoList replaces the shared Vector and notifies
 * registered listeners on the main dispatcher when the contents differ.
 */
package com.priravik.priravik.feature.phones

import app.model.CountryInfo
import app.model.PhoneFormat
import app.notification.AppIdProvider
import app.notification.DigitConverter
import app.notification.LanguageHandler
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Vector
import java.util.concurrent.CopyOnWriteArraySet

class PhoneFormatter constructor(
    private val deviceInfoMZ: AppIdProvider,
    initList: Collection<CountryInfo>? = null
) {
    /**
     * Shared list read by every lookup; it is refilled in place by updateCountryInfoList rather
     * than reassigned.
     */
    val countryInfoList = Vector<CountryInfo>()
    /**
     * A copy-on-write set lets the notification loop iterate while listeners are added or removed,
     * and it ignores duplicate registrations.
     */
    private val listeners = CopyOnWriteArraySet<PhoneFormatListener>()

    /**
     * Used only by the fallback in checkMatchState: fewer than 11 digits counts as partial,
     * otherwise invalid.
     */
    private val maxPhoneLength = 11

    init {
        initList?.let {
            countryInfoList.addAll(it)
        }
    }

    /**
     * Formats the digits of the phone by the matching country phone format.
     * Returns the given text unchanged if no format is found.
     */
    fun formatPhone(text: String, toPersian: Boolean = false): String {
        // Digits are extracted before the prefix rewrite so prefixes compare against pure digits,
        // and the rewrite runs before the lookup, so "89161234567" is looked up as "79161234567".
        val value = replaceCountryPrefix(extractDigits(text))

        // With no format, the caller's original text comes back, not the extracted digits.
        val format = findPhoneFormat(value) ?: return text
        val formatted = formatByPattern(value, format)
        // Persian digits are produced only when the flag is set and the current language is
        // right-to-left.
        return if (toPersian && LanguageHandler.getInstance().isRightToLeft())
            DigitConverter.toPersianDigits(formatted).toString()
        else
            formatted
    }

    /**
     * Checked in list order, and only the first pair whose key starts the number is applied.
     */
    private val prefixReplacements = listOf(
        "89" to "79",
        "980" to "98",
        "620" to "62",
        "630" to "63",
        "600" to "60",
        "840" to "84"
    )

    fun replaceCountryPrefix(phone: String): String {
        var result = phone
        // The match is tested on the original input, and replaceFirst works on the literal string,
        // so only the leading occurrence is swapped.
        prefixReplacements.firstOrNull { phone.startsWith(it.first) }?.let {
            result = result.replaceFirst(it.first, it.second)
        }
        return result
    }

    /**
     * Fills the "#" placeholders of the first fitting mask with the digits; the result is cut
     * after the last filled placeholder, or the whole mask is returned if placeholders run out.
     */
    private fun formatByPattern(raw: String, format: PhoneFormat): String {
        val digits = raw.toCharArray()
        // Empty input or more digits than the format allows is returned unformatted.
        if (digits.isEmpty() || digits.size > format.getMaxDigitCount()) return raw

        format.masks?.let { masks ->
            masks.forEach masked@ { mask ->
                if (digits.size <= PhoneFormat.countPlaceholders(mask)) {
                    val template = StringBuilder(mask)
                    var index = 0
                    digits.forEach { digit ->
                        val i = template.indexOf("#", index)
                        if (i != -1) {
                            index = i
                            template[i] = digit
                        } else {
                            // If no placeholder is left, the whole template is returned as filled
                            // so far.
                            return template.toString()
                        }
                    }
                    return template.substring(0, index + 1)
                }
            }
        }

        // Reached when masks is null or no mask has enough placeholders.
        return raw
    }

    /**
    Returns only the digits of the phone text
     */
    private fun extractDigits(phone: String): String {
        val stringBuilder = StringBuilder()
        // Only ASCII '0' to '9' are kept, so other digit scripts and all separators are dropped.
        for (index in 0..phone.length - 1) {
            val aChar = phone[index]
            if (aChar in '0'..'9') {
                stringBuilder.append(aChar)
            }
        }
        return stringBuilder.toString()
    }

    enum class PhoneMatchState {
        Invalid, MatchesPartially, MatchesCompletely
    }
    /**
     * Null or empty input is Invalid before any lookup.
     */
    fun checkMatchState(phone: String?): PhoneMatchState {
        phone?.let {
            if (it.isEmpty()) return PhoneMatchState.Invalid
        } ?: return PhoneMatchState.Invalid

        // Unlike formatPhone, no prefix rewrite is applied before the lookup here.
        val value = extractDigits(phone)
        val format = findPhoneFormat(value)

        var result: PhoneMatchState? = null
        format?.masks?.forEach {
            // The "??" fallback never matches, because value holds only digits.
            if (value.startsWith(format.prefix ?: "??")) {
                // An exact placeholder count on any mask ends the check as complete. Otherwise,
                // fewer digits than the format maximum marks it partial, and later masks are still
                // tried.
                if (value.length == PhoneFormat.countPlaceholders(it)) {
                    return PhoneMatchState.MatchesCompletely
                } else if (value.length < format.getMaxDigitCount()) {
                    result = PhoneMatchState.MatchesPartially
                }
            }
        }

        // Reached when no format or no mask decided the state; then only the length against
        // maxPhoneLength counts.
        return result ?: if (value.length < maxPhoneLength) {
            PhoneMatchState.MatchesPartially
        } else {
            PhoneMatchState.Invalid
        }
    }

    fun findPhoneFormat(phone: String): PhoneFormat? {
        val deviceMcc = deviceInfoMZ.mcc
        val selectedLanguageCode = LanguageHandler.instance.selectedLanguage?.code

        // Find country by mcc or language code whose format matches the phone prefix
        val countryInfo: CountryInfo = countryInfoList.firstOrNull {
            (it.mcc == deviceMcc || it.code == selectedLanguageCode)
                    && it.phoneFormats?.any {
                        it.prefix?.let { prefix ->
                            phone.startsWith(prefix)
                        } ?: false
                    } ?: false
        } ?: countryInfoList.firstOrNull {
            // Find first country with format matching the input
            it.phoneFormats?.any {
                it.prefix?.let { prefix ->
                    phone.startsWith(prefix)
                } ?: false
            } ?: false

        } ?: return null

        // Returns the first format of the chosen country whose prefix the phone starts with.
        return countryInfo.phoneFormats?.firstOrNull { phoneFormat ->
            phoneFormat.prefix?.let { prefix ->
                phone.startsWith(prefix)
            } ?: false
        }
    }

    /**
     * Replaces a local prefix of the phone digits with the country's international prefix
     * and applies the international format's regexp replacement.
     */
    fun toLocalNumber(phone: String): String {
        // Country lookup here uses the extracted digits without the prefix rewrite that
        // formatPhone applies.
        var result = extractDigits(phone)
        val deviceMcc = deviceInfoMZ.mcc
        val selectedLanguageCode = LanguageHandler.instance.selectedLanguage?.code

        val countryInfo: CountryInfo = countryInfoList.firstOrNull { c ->
            (c.mcc == deviceMcc || c.code == selectedLanguageCode)
                    && c.phoneFormats?.any { f ->
                f.prefix?.let {
                    result.startsWith(it)
                } ?: false
            } ?: false
        } ?: countryInfoList.firstOrNull { c ->
            // Find first country with format matching the input
            c.phoneFormats?.any { f ->
                f.prefix?.let {
                    result.startsWith(it)
                } ?: false
            } ?: false
        } ?: return result

        // The local format must have type "local" and a prefix the digits start with.
        val localFormat = countryInfo.phoneFormats?.firstOrNull { f ->
            f.type == "local"
                    && f.prefix?.let { result.startsWith(it) } ?: false
        }

        val internationalFormat = countryInfo.phoneFormats?.firstOrNull { f -> f.type == "international" }

        val localPrefix = localFormat?.prefix
        val internationalPrefix = internationalFormat?.prefix
        if (localPrefix != null && internationalPrefix != null && result.startsWith(localPrefix)) {
            // A local prefix starting with "0" drops only one digit: local "0" and international
            // "44" turn "07911" into "447911". Otherwise the whole prefix is replaced: "8" becomes
            // "7" in "89161234567".
            result = if (localPrefix.startsWith("0", true)) {
                internationalPrefix + result.substring(1)
            } else {
                internationalPrefix + result.substring(localPrefix.length)
            }
        }

        // The regexp replacement runs only when both the pattern and the replacement are
        // non-blank, and it runs whether or not a prefix was converted.
        internationalFormat?.regExp
            ?.takeIf { it.isNotBlank() }
            ?.let { regExp ->
                internationalFormat.regExpReplace?.takeIf { it.isNotBlank() }?.let {
                    result = result.replace(regExp.toRegex(), it)
                }
            }

        return result
    }

    // Listeners are notified on the main thread unless the new list equals the current one
    fun updateCountryInfoList(infoList: List<CountryInfo>?) {
        var hasCountryInfoChanged = true

        // The list counts as unchanged only when infoList is non-null, of the same size and equal
        // element by element in order. A null list always counts as changed.
        if (!(countryInfoList.isEmpty() && infoList != null && infoList.isNotEmpty())
            && !(countryInfoList.isNotEmpty() && infoList != null && infoList.isEmpty())
            && infoList != null && countryInfoList.size == infoList.size
        ) {
            hasCountryInfoChanged = false
            var index = 0
            for (countryInfo in countryInfoList) {
                if (infoList[index] != countryInfo) {
                    hasCountryInfoChanged = true
                }
                index++
            }
        }

        // The contents are replaced even when unchanged, and a null list leaves the Vector empty.
        countryInfoList.clear()
        infoList?.let {
            countryInfoList.addAll(it)
        }
        if (hasCountryInfoChanged) {
            // Notification is launched on Main and runs after this method returns, so listeners
            // see the already replaced list.
            GlobalScope.launch(
                    Dispatchers.Main
                            + CoroutineExceptionHandler {
                            _, exception -> exception.printStackTrace() }
            ) {
                for (listener in listeners) {
                    // Each listener's exception is swallowed, so the remaining listeners are still
                    // called.
                    runCatching {
                        listener.onCountryInfoChanged()
                    }
                }
            }
        }
    }

    /**
     * Add and remove are synchronized on this instance, on top of the set's own thread safety.
     */
    @Synchronized
    fun addListener(listener: PhoneFormatListener) {
        listeners.add(listener)
    }

    @Synchronized
    fun removeListener(listener: PhoneFormatListener) {
        listeners.remove(listener)
    }

    /**
     * Called on the main dispatcher after updateCountryInfoList detects changed contents.
     */
    interface PhoneFormatListener {
        fun onCountryInfoChanged()
    }
}
