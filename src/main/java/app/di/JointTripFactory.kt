package app.di

import dagger.Module
import dagger.Provides

import android.content.Context
import app.debug.DebugManager
import app.interactor.NavigateInteractor
import app.interactor.OnboardingInteractor
import app.interactor.ProfileEditor
import app.interactor.TripRepository
import app.interactor.JointTripInteractor
import app.interactor.TicketsInteractor
import app.interactor.TripContactsInteractor
import account.storage.PictureCache
import com.priravik.priravik.feature.joint_trip.JointTripInfoPresenterImpl
import com.priravik.priravik.feature.joint_trip.JointTripPresenter

/**
 * Фабрика для создания инфраструктурных зависимостей.
 */
@Module
object JointTripFactory {
    /**
     * Создать JointTripPresenter (JointTripInfoPresenter)
     */
    @Provides
    fun createJointTrip(
        context: Context,
        pictureCache: PictureCache,
        onboardingInteractor: OnboardingInteractor,
        tripsInteractor: TripRepository,
        jointTripInteractor: JointTripInteractor,
        profileInteractor: ProfileEditor,
        navigateInteractor: NavigateInteractor,
        tripContactsInteractor: TripContactsInteractor,
        ticketsInteractor: TicketsInteractor,
        debugManager: DebugManager

    ): JointTripPresenter {
        // Each call builds a new presenter, which is returned typed as JointTripPresenter.
        return JointTripInfoPresenterImpl(
            context = context,
            pictureCache = pictureCache,
            onboardingInteractor = onboardingInteractor,
            tripsInteractor = tripsInteractor,
            jointTripInteractor = jointTripInteractor,
            profileInteractor = profileInteractor,
            navigateInteractor = navigateInteractor,
            tripContactsInteractor = tripContactsInteractor,
            ticketsInteractor = ticketsInteractor,
            debugManager = debugManager
        )
    }
}
