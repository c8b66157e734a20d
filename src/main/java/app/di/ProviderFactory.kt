/*
 * A Dagger module that wraps repository methods as injectable use cases. Most providers pass a
 * bound method reference, so the repository is captured at injection time but only queried when
 * the use case runs. No provider is scoped, so Dagger may call each one again for every injection
 * point.
 */
package app.di

import dagger.Module
import dagger.Provides

import android.location.Location
import app.interactor.TripsInteractor
import order.OrderActionRepository
import app.repository.CityRepository
import app.repository.JwtTokenSource
import app.repository.TripRepository
import app.trip.usecase.CanShowCancelOrderNotificationUseCase
import app.trip.usecase.DebtDetailsProvider
import app.trip.usecase.DebtInfoProvider
import app.trip.usecase.GetRemainingTripInfoUseCase
import app.trip.usecase.JwtTokenProvider
import app.trip.usecase.RoutePointLocationUpdateListener

@Module
object ProviderFactory {
    @Provides
    fun createOrderActions(
        actionOrderRepository: OrderActionRepository,
        tripsInteractor: TripsInteractor
    ): CanShowCancelOrderNotificationUseCase {
        // Dagger resolves OrderActionRepository and TripsInteractor from other bindings and passes
        // them here in the order the constructor expects.
        return CanShowCancelOrderNotificationUseCase(actionOrderRepository, tripsInteractor)
    }

    @Provides
    fun createDebtInfoProvider(repository: CityRepository): DebtInfoProvider {
        // repository::getDebtInfo is bound to this repository instance, and the lookup runs only
        // when DebtInfoProvider calls it.
        return DebtInfoProvider(repository::getDebtInfo)
    }

    @Provides
    fun createDebtDetailsProvider(repository: CityRepository): DebtDetailsProvider {
        return DebtDetailsProvider(repository::getDebtDetails)
    }

    @Provides
    fun createJwtTokenProvider(repo: JwtTokenSource): JwtTokenProvider {
        return JwtTokenProvider(repo::getJwtToken)
    }

    @Provides
    fun createRemainingTripProvider(repository: TripRepository): GetRemainingTripInfoUseCase {
        return GetRemainingTripInfoUseCase(repository::getRemainingTripInfo)
    }

    @Provides
    fun createRemainingTripSaver(repository: TripRepository): RoutePointLocationUpdateListener {
        return object : RoutePointLocationUpdateListener {
            /**
             * The TripRepository here is app.repository.TripRepository, not the app.interactor
             * type the component factories take. The three arguments pass through unchanged, and
             * the call suspends the caller until saving returns.
             */
            override suspend fun invoke(tripId: Long, cycles: Int, location: Location) {
                repository.saveRemainingTripInfo(tripId, cycles, location)
            }
        }
    }
}
