package app.notification

import app.remoteconfig.GetStringFromRemoteConfigUseCase

/**
 * The texts built from a remote-config template and one value (a phone number, a name, a session
 * token). A template marks the value's place with `%s` or `{value}`; a template without a mark is
 * shown as it is.
 */
enum class ErrorType(val configKey: String, val useValueWithoutTemplate: Boolean) {
    /** The tracking notification's text while the connection is lost. */
    NO_CONNECTION("tracking_no_connection_message", false),

    /** The call-centre prompt when ordering from a blocked region (value: the phone number). */
    REGION_BLOCKED("region_blocked_message", true),

    /** The menu's title (value: the user's name). */
    MENU("menu_title_template", true),
}

object ErrorMessageFactory {

    /**
     * The template of [type] with [value] put in; without a template, [value] itself when the type
     * shows it bare, else null.
     */
    @JvmStatic
    fun getErrorMessage(config: GetStringFromRemoteConfigUseCase, value: String?, type: ErrorType): String? {
        val template = runCatching { config(type.configKey) }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: return value.takeIf { type.useValueWithoutTemplate }
        val text = value.orEmpty()
        return template.replace("%s", text).replace("{value}", text)
    }

    @JvmStatic
    fun getMessage(config: GetStringFromRemoteConfigUseCase, value: String?, type: ErrorType): String? =
        getErrorMessage(config, value, type)

    /** Like [getErrorMessage], but never null: falls back to [value], then to "". */
    @JvmStatic
    fun create(config: GetStringFromRemoteConfigUseCase, value: String?, type: ErrorType): String =
        getErrorMessage(config, value, type) ?: value.orEmpty()
}
