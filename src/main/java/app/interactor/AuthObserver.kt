package app.interactor

/**
 * AuthObserver is just another name for SessionEventListener; the two are interchangeable.
 */
typealias AuthObserver = SessionEventListener
