package app.trip.usecase

/** The marketplace JWT token, read on every call. */
class JwtTokenProvider(
    private val source: suspend () -> String
) {
    suspend operator fun invoke(): String = source()
}
