/*
 * Declares profile-screen analytics: open and close, required-field and dialog events, and clicks
 * on single profile items. Most field and dialog type arguments are nullable.
 */
package app.analytics

interface ProfileAnalytics {

    fun logProfileScreenOpen(source: String)
    fun logProfileScreenClose()

    fun logFnDialogError()

    fun logProfileRequiredFieldClick(type: String?)
    fun logProfileDialog(type: String?, ok: Boolean)
    fun logProfileRequiredFieldChange(type: String?, value: String?)
    fun logProfileDialogDismiss(type: String?)
    fun logProfileSkip()
    fun logEmergencyContactAdd()
    fun logSexClick()
    fun logEmergencyContactClose()
    fun logBirthdayClick()
    fun logMailClick()
    fun logIcClick()
    fun logMailStatus(active: Boolean)
    fun logProfileContinue()
    fun logEmergencyContactClick()
    fun logFnClick()
    fun logLogOutClick()
}
