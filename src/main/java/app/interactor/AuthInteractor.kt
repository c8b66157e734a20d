package app.interactor

/**
 * AuthInteractor is just another name for SessionRepository; the two are interchangeable.
 */
typealias AuthInteractor = SessionRepository
