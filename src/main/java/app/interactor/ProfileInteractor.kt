/*
 * ProfileInteractor is a second name for ProfileEditor; both name one type.
 */
package app.interactor

typealias ProfileInteractor = ProfileEditor
