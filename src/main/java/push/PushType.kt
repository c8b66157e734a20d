package push

/** A push shown as an in-app dialog on the screen that is in front. */
data class PushType(val title: String?, val text: String?)
