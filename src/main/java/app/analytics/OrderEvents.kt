/*
 * Defines the callbacks for button clicks, for skip visibility and for submitting two
 * personal-data strings that may be null.
 */
package app.analytics

interface OrderEvents {

    fun onBackClicked()

    fun onNextClicked()

    fun onRetryClicked()

    fun onCloseClicked()

    fun onHelpClicked()

    fun submitPersonalData(cpfValue: String?, birthdayValue: String?)

    fun onConfirmClicked()

    fun setSkipVisible(skipVisible: Boolean)

    fun onSkipClicked()

}
