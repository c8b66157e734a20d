/*
 * Forwards each profile-screen call to the AnalyticsSink as one event. Click calls use a fixed
 * name, and the others add a type, value, status or source parameter. The only state is the type
 * of the last dismissed dialog.
 */
package app.analytics

import analytics.AnalyticsSink
import analytics.EventParams
import java.util.LinkedHashMap

class ProfileAnalyticsImpl(private val analytics: AnalyticsSink) : ProfileAnalytics {

    /**
     * Written only by logProfileDialogDismiss.
     */
    private var dialogType: String? = null

    /**
     * The source is sent as the "method" parameter.
     */
    override fun logProfileScreenOpen(source: String) {
        analytics.trackEventParam("pProfileScreenOpen", "method", source)
    }

    override fun logProfileScreenClose() {
        analytics.trackEvent("pProfileScreenClose")
    }

    override fun logFnDialogError() {
        analytics.trackEvent("sFnDialogError")
    }

    override fun logProfileRequiredFieldClick(type: String?) {
        analytics.trackEventParam("bProfileRequiredFieldClick", "type", type)
    }

    /**
     * tbutton is "ok" when ok is true and "cancel" otherwise.
     */
    override fun logProfileDialog(type: String?, ok: Boolean) {
        analytics.trackEventWithParams("bProfileDialog", EventParams.withParams(
            LinkedHashMap(),
            Pair("type", type),
            Pair("tbutton", if (ok) "ok" else "cancel")
        ))
    }

    /**
     * Null type or value is sent as an empty string here. trackEventParam callers pass type
     * through unchanged.
     */
    override fun logProfileRequiredFieldChange(type: String?, value: String?) {
        analytics.trackEventWithParams("pProfileRequiredFieldChange", mapOf(
            "type" to (type ?: ""),
            "value" to (value ?: "")
        ))
    }

    override fun logProfileDialogDismiss(type: String?) {
        analytics.trackEventWithParams("wProfileDialogDismiss", EventParams.withParams(
            LinkedHashMap(),
            Pair("type", type)
        ))
        // Stored after the event has been sent.
        dialogType = type
    }

    override fun logProfileSkip() {
        analytics.trackEvent("bProfileSkip")
    }

    override fun logEmergencyContactAdd() {
        analytics.trackEvent("bEmergencyContactAdd")
    }

    override fun logSexClick() {
        analytics.trackEvent("bSex")
    }

    override fun logEmergencyContactClose() {
        analytics.trackEvent("pEmergencyContactClose")
    }

    override fun logBirthdayClick() {
        analytics.trackEvent("bBirthday")
    }

    override fun logMailClick() {
        analytics.trackEvent("bMail")
    }

    override fun logIcClick() {
        analytics.trackEvent("bIC")
    }

    /**
     * The boolean is sent as "1" or "0".
     */
    override fun logMailStatus(active: Boolean) {
        analytics.trackEventParam("cMail", "status", if (active) "1" else "0")
    }

    override fun logProfileContinue() {
        analytics.trackEvent("bProfileContinue")
    }

    override fun logEmergencyContactClick() {
        analytics.trackEvent("bEmergencyContact")
    }

    override fun logFnClick() {
        analytics.trackEvent("bFN")
    }

    override fun logLogOutClick() {
        analytics.trackEvent("bLogOut")
    }
}
