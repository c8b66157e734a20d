/*
 * TariffsInteractor is a second name for TariffDataSource; both name one type.
 */
package app.interactor

typealias TariffsInteractor = TariffDataSource
