package token

/** A push token as the app got it; isNew tells whether it differs from the last one sent on. */
data class PushToken(val value: String, private val new: Boolean) {
    fun isNew(): Boolean = new
}
