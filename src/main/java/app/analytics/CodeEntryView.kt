/*
 * Contract for the code-entry screen. It covers screen calls (show send type, clear, focus, hide
 * error, resend) and tracking calls for entered codes, their length, failures and send type.
 */
package app.analytics

import android.os.Bundle
import app.model.SendCodeType

interface CodeEntryView {
    fun showSendCodeType(type: SendCodeType?)
    fun clearInput()
    fun applyArguments(arguments: Bundle?)
    fun focusInput()
    fun hideError()
    fun trackCodeEntered(code: String?, count: Int)
    fun trackCodeLength(length: Int)
    fun trackCodeFailure(reason: String?)
    fun trackSendCodeType(type: SendCodeType?)
    fun resendCode()
}
