/*
 * Fills @Inject fields in fragments that lack a Hilt-generated base class. The FragmentInjection
 * callback object acts in onFragmentPreAttached: it builds a fragment component through Hilt's
 * FragmentComponentManager and casts it to FragmentInjectors, which FragmentC extends. It then
 * calls the overload that matches the fragment's runtime type. The callback must be registered on
 * a fragment manager before its fragments attach, or they reach their own onAttach with fields
 * unset.
 */
package com.priravik.priravik.di

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.dialog.BaseDialogFragment
import com.priravik.priravik.feature.address_text_search.AddressMapSearchFragment
import com.priravik.priravik.feature.address_text_search.AddressTextSearchBaseFragment
import com.priravik.priravik.feature.debug.DebugServerSettingsBottomSheet
import com.priravik.priravik.feature.debug.push_log.DebugPushLogFragment
import com.priravik.priravik.feature.kaspro.CreateKasproConfirmCodeFragment
import com.priravik.priravik.feature.kaspro.CreateKasproPersonalInfoFragment
import com.priravik.priravik.feature.kaspro.KasproTopUpSheet
import com.priravik.priravik.feature.login.AuthFragment
import com.priravik.priravik.feature.login.LoginCodeFragment
import com.priravik.priravik.feature.main.BaseMainTabFragment
import com.priravik.priravik.feature.order.DeniedCreateOrderDialog
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import speedup.SpeedUpSearchDialog
import com.priravik.priravik.feature.joint_trip.JointTripFragment
import com.priravik.priravik.feature.joint_trip.JointTripResultsFragment
import com.priravik.feature.webview.ui.WebViewFragment as WebModuleFragment
import com.priravik.priravik.feature.cities.BaseFragment as CitiesBaseFragment

/**
 * Members injection, from the fragment component, for the fragments with injected fields that have
 * no generated base of their own (what Hilt generates for an @AndroidEntryPoint fragment).
 */
interface FragmentInjectors {
    fun inject(fragment: AddressMapSearchFragment)
    fun inject(fragment: AddressTextSearchBaseFragment)
    fun inject(fragment: AuthFragment)
    /**
     * This is the broadest dialog type listed. FragmentInjection tests it last, so only dialogs
     * matching no earlier branch fall through to it.
     */
    fun inject(fragment: BaseDialogFragment)
    /**
     * FragmentInjection tests this type only after TripsFragment, FavoritesFragment and
     * MenuFragment.
     */
    fun inject(fragment: BaseMainTabFragment)
    fun inject(fragment: com.priravik.priravik.feature.main.trips.TripsFragment)
    fun inject(fragment: com.priravik.priravik.feature.main.favorites.FavoritesFragment)
    fun inject(fragment: com.priravik.priravik.feature.main.menu.MenuFragment)
    fun inject(fragment: CitiesBaseFragment)
    fun inject(fragment: CreateKasproConfirmCodeFragment)
    fun inject(fragment: CreateKasproPersonalInfoFragment)
    fun inject(fragment: DebugPushLogFragment)
    fun inject(fragment: DebugServerSettingsBottomSheet)
    fun inject(fragment: DeniedCreateOrderDialog)
    fun inject(fragment: KasproTopUpSheet)
    fun inject(fragment: LoginCodeFragment)
    fun inject(fragment: SpeedUpSearchDialog)
    /**
     * Alias for com.priravik.feature.webview.ui.WebViewFragment, taken from the import list.
     */
    fun inject(fragment: WebModuleFragment)
    fun inject(fragment: JointTripFragment)
    fun inject(fragment: JointTripResultsFragment)
    /**
     * A type added here also needs a branch in FragmentInjection.inject, placed above the branch
     * of any supertype, or this overload is never called.
     */
    fun inject(fragment: braritix.MeetPointsPanel)
}

/**
 * Injects those fragments as they attach to an activity of the app (registered by BaseActivity2 on
 * its fragment manager, child fragments included), before their own onAttach runs.
 */
object FragmentInjection : FragmentManager.FragmentLifecycleCallbacks() {

    /**
     * Runs before the fragment's own onAttach, so injected fields are already set when it uses
     * them. Because a null host is not a GeneratedComponentManagerHolder, a fragment without a
     * host is skipped too.
     */
    override fun onFragmentPreAttached(fm: FragmentManager, f: Fragment, context: android.content.Context) {
        // Fragments with a generated base inject themselves; the host must be an injected activity.
        if (f is GeneratedComponentManager<*> || f.host !is GeneratedComponentManagerHolder) return
        // Reached only for fragments without a generated base whose host holds a Hilt component.
        inject(f)
    }

    /**
     * Dispatches on the runtime type, and a fragment matching no branch is left alone without
     * error. Branches are tried top to bottom and only the first match runs. A subclass with its
     * own overload must therefore sit above its supertype, or it is injected as the supertype and
     * its own fields stay null.
     */
    private fun inject(fragment: Fragment) {
        // Lazy, so the fragment component is built only when a branch matches. Each call creates a
        // new FragmentComponentManager and therefore a new component, so @FragmentScoped objects
        // are not shared between separate calls.
        val injector by lazy { FragmentComponentManager(fragment).generatedComponent() as FragmentInjectors }
        // Inside each branch the smart cast selects the FragmentInjectors overload for that type;
        // for example, a LoginCodeFragment goes to inject(LoginCodeFragment).
        when (fragment) {
            is AddressMapSearchFragment -> injector.inject(fragment)
            is AuthFragment -> injector.inject(fragment)
            is CreateKasproConfirmCodeFragment -> injector.inject(fragment)
            is CreateKasproPersonalInfoFragment -> injector.inject(fragment)
            is DebugPushLogFragment -> injector.inject(fragment)
            is DebugServerSettingsBottomSheet -> injector.inject(fragment)
            is DeniedCreateOrderDialog -> injector.inject(fragment)
            is KasproTopUpSheet -> injector.inject(fragment)
            is LoginCodeFragment -> injector.inject(fragment)
            is SpeedUpSearchDialog -> injector.inject(fragment)
            is WebModuleFragment -> injector.inject(fragment)
            is JointTripFragment -> injector.inject(fragment)
            is JointTripResultsFragment -> injector.inject(fragment)
            is braritix.MeetPointsPanel -> injector.inject(fragment)
            is AddressTextSearchBaseFragment -> injector.inject(fragment)
            is com.priravik.priravik.feature.main.trips.TripsFragment -> injector.inject(fragment)
            is com.priravik.priravik.feature.main.favorites.FavoritesFragment -> injector.inject(fragment)
            is com.priravik.priravik.feature.main.menu.MenuFragment -> injector.inject(fragment)
            is BaseMainTabFragment -> injector.inject(fragment)
            is CitiesBaseFragment -> injector.inject(fragment)
            is BaseDialogFragment -> injector.inject(fragment)
        }
    }
}
