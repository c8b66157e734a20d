package usecase

/** The signed-in user's key that a push token is registered for; null when signed out. */
interface PushTokenUseCase {
    operator fun invoke(): String?
}
