package com.priravik.priravik.feature.main

import account.storage.PictureCache
import android.os.Build
import app.interactor.SessionRepository
import app.login.LoginResponse
import app.model.City
import androidx.lifecycle.ViewModelProvider
import base.BaseFragment
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.internal.GeneratedComponentManagerHolder
import javax.inject.Inject
import listeners.UpdateListener

/**
 * Shared base of the main screen's tabs: shown/hidden hooks, the view state, and the picture
 * cache whose updates the tab listens to while started.
 */
abstract class BaseMainTabFragment : BaseFragment(), UpdateListener {

    @Inject
    lateinit var imageLoader: PictureCache

    @Inject
    lateinit var sessionRepository: SessionRepository

    /** The tabs' view models come from the activity's Hilt factory when it has one. */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = if (host is GeneratedComponentManagerHolder) {
            DefaultViewModelFactories.getActivityFactory(requireActivity(), super.defaultViewModelProviderFactory)
        } else {
            super.defaultViewModelProviderFactory
        }

    /** What the tabs read of the session: the client's city and the placeholder picture. */
    class TabState(private val login: LoginResponse?) {
        class Place(val city: City?)
        class Picture(val url: String?)
        class Settings(val picture: Picture?)

        /** Android 15 draws every app edge to edge, so the tabs pad for the status bar. */
        fun isEdgeToEdge(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM

        val location: Place
            get() = Place(login?.city)

        val settings: Settings?
            get() = login?.placeholders?.url?.let { Settings(Picture(it)) }
    }

    protected val baseState: TabState
        get() = TabState(sessionRepository.getTrackingData())

    fun isViewCreated(): Boolean = view != null

    fun isViewAlive(): Boolean = isViewActive()

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) onScreenHidden() else onScreenShown()
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden) onScreenShown()
    }

    override fun onPause() {
        super.onPause()
        onScreenHidden()
    }

    open fun onScreenShown() {}

    open fun onScreenHidden() {}

    override fun onStart() {
        super.onStart()
        imageLoader.addListener(this)
    }

    override fun onStop() {
        imageLoader.removeListener(this)
        super.onStop()
    }

    /** A picture the tab may show has been loaded; tabs with pictures redraw them. */
    override fun onUpdate() = onProfileUpdated()

    /** The client's pictures (profile photo, placeholders) changed. */
    open fun onProfileUpdated() {}
}
