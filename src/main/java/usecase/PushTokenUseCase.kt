package usecase

/** The token of the signed-in user that a push token is registered for; null when signed out. */
interface PushTokenUseCase {
    operator fun invoke(): String?
}
