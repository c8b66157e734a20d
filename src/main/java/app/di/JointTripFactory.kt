package app.di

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
import com.priravik.priravik.feature.joint_trip.JointTripInfoPresenter
import com.priravik.priravik.feature.joint_trip.JointTripPresenter

/**
 * Фабрика для создания инфраструктурных зависимостей.
 */
object JointTripFactory {
    /**
     * Создать JointTripPresenter (JointTripInfoPresenter)
     */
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
        // Named arguments keep each dependency on the right parameter even where the names differ:
        // onboardingInteractor goes to interactor, tripContactsInteractor to contactsInteractor,
        // and ticketsInteractor to tickets. Each call builds a new presenter, which is returned
        // typed as JointTripPresenter.
        return JointTripInfoPresenter(
            context = context,
            interactor = onboardingInteractor,
            tripsInteractor = tripsInteractor,
            contactsInteractor = tripContactsInteractor,
            profileInteractor = profileInteractor,
            navigateInteractor = navigateInteractor,
            jointTripInteractor = jointTripInteractor,
            tickets = ticketsInteractor,
            pictureCache = pictureCache,
            debugManager = debugManager
        )
    }
}
