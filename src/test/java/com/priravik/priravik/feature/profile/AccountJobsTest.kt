/*
 * Drives the profile-related screens end to end under Robolectric against the harness's server:
 * renaming, deleting the account with a texted code, logging out, the required-profile form, the
 * identity form's photo upload and a joint trip's driver photo. Each test signs in, builds the
 * next activity from the intent the previous screen started, and waits with harness.idleUntil for
 * server or view state to settle before asserting. Small helpers walk the visible view tree,
 * scroll a view on screen before tapping it, and read started intents off the application's
 * shadow. openProfile keeps the main screen's controller in main so the logout test can bring that
 * screen back later.
 */
package com.priravik.priravik.feature.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.priravik.priravik.feature.main.MainActivityV2
import android.graphics.Bitmap
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import app.model.AuthResponse
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.storage.FirebaseStorage
import com.priravik.priravik.feature.identity.IdentityActivity
import com.priravik.priravik.feature.identity.IdentityViewModel
import com.priravik.priravik.ui.widgets.TextAccentButton
import dialog.SelectionDialog
import java.io.File
import androidx.fragment.app.DialogFragment
import com.priravik.priravik.feature.joint_trip.JointTripInfoActivity
import com.priravik.priravik.feature.photo.ViewPhotoActivity
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.priravik.base.R
import com.priravik.priravik.feature.profile.required.RequiredProfileActivity
import com.priravik.priravik.feature.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testing.AppHarness

/** The profile jobs from the main screen's entries, for a signed-in app against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountJobsTest {
    @get:Rule
    val harness = AppHarness()

    private val phone = "+79990000001"
    /**
     * Set by openProfile; the rename test recreates the activity through this controller, so code
     * after a recreate must read profile.get() again rather than keep an earlier activity
     * reference.
     */
    private lateinit var profile: org.robolectric.android.controller.ActivityController<ProfileActivity>

    /** The next activity started of [cls]. */
    private fun started(cls: Class<*>): Intent {
        var next: Intent? = null
        // Drains the application's queue of started intents until one targets cls; intents for
        // other classes are consumed and lost, so a second call for the same class waits for a new
        // start. idleUntil repeats the scan while the main looper runs.
        harness.idleUntil { next = generateSequence { shadowOf(harness.app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; next != null }
        return next!!
    }

    /** Scrolls [view] into its window, as a person would, and taps it. */
    private fun scrollAndTap(view: View) {
        // The immediate flag asks each scrolling ancestor to jump the whole rectangle into view,
        // so the tap lands on a shown view and not one clipped off screen.
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        harness.tap(view)
    }

    /** Drags [sheet] by its top edge up to the top of its window, as a finger pulls a bottom sheet open. */
    private fun dragUp(sheet: View) {
        // Window coordinates of the sheet's top-left corner; the gesture starts 8 px below its top
        // edge, at its horizontal middle.
        val at = IntArray(2).also { sheet.getLocationInWindow(it) }
        val x = at[0] + sheet.width / 2f
        val from = at[1] + 8f
        val down = android.os.SystemClock.uptimeMillis()
        // Each event is sent to the root view, so the parents of the sheet can intercept the drag
        // as a real touch would; the event is recycled once dispatched.
        fun send(action: Int, y: Float, time: Long) =
            android.view.MotionEvent.obtain(down, time, action, x, y, 0).also { sheet.rootView.dispatchTouchEvent(it); it.recycle() }
        send(android.view.MotionEvent.ACTION_DOWN, from, down)
        // Ten moves, 16 ms apart, each a tenth closer to y = 0: with the sheet's top at 1000, down
        // is at 1008, then 907.2, 806.4 and so on down to 0.
        for (step in 1..10) send(android.view.MotionEvent.ACTION_MOVE, from * (10 - step) / 10f, down + step * 16L)
        // The up comes at 176 ms, one frame after the tenth move at 160 ms, at the window's top.
        send(android.view.MotionEvent.ACTION_UP, 0f, down + 176)
    }

    /** A dialog fragment's dialog, once it shows. */
    private fun shownDialog(activity: androidx.fragment.app.FragmentActivity, tag: String): android.app.Dialog {
        // Waits for the dialog itself to be showing, not just for the fragment to be added,
        // because the fragment creates its dialog later in its lifecycle.
        harness.idleUntil { (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        return (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!
    }

    /** The visible views under [root] that [match]. */
    private fun views(root: View, match: (View) -> Boolean): List<View> {
        val out = mutableListOf<View>()
        fun walk(v: View) {
            // A view counts only if shown; hidden groups are still walked, but their children are
            // not shown either and so never match.
            if (v.isShown && match(v)) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** The item [title] of the toolbar's overflow menu, which a tap on the overflow button opens. */
    private fun tapMenuItem(activity: Activity, title: String) {
        val overflow = activity.getString(androidx.appcompat.R.string.abc_action_menu_overflow_description)
        // The overflow button is found by appcompat's own content description; single() throws
        // unless exactly one shown view carries it.
        harness.tap(views(activity.window.decorView) { it.contentDescription == overflow }.single())
        harness.idleUntil { shadowOf(harness.app).latestPopupWindow?.isShowing == true }
        val popup = shadowOf(harness.app).latestPopupWindow.contentView
        // A popup row is a direct child of a ListView holding a TextView with exactly [title];
        // singleOrNull gives null while the list is not laid out yet, or if two rows match.
        fun item() = views(popup) { it.parent is ListView && views(it) { t -> t is TextView && t.text == title }.isNotEmpty() }.singleOrNull()
        harness.idleUntil { item() != null }
        harness.tap(item()!!)
    }

    /** The main screen, started from the launcher once signed in. */
    private var main: org.robolectric.android.controller.ActivityController<MainActivityV2>? = null

    /** The app from its start, signed in: the profile as the menu's header opens it, once its fragment is there. */
    private fun openProfile(): Pair<ProfileActivity, ProfileFragment> {
        harness.signIn(phone)
        val main = harness.launchMain().also { this.main = it }.get()
        harness.tap(main.findViewById(R.id.navigation_menu))
        harness.idleUntil { main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId == R.id.navigation_menu }
        val menu = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.primaryNavigationFragment!!.requireView()
        // The header names the account once the sign-in's auth pass has ended with the profile.
        harness.idleUntil { menu.findViewById<TextView>(R.id.tv_subtitle).text.isNotBlank() && harness.server.actionsServed().any { it.equals("GetProfile", true) } }
        harness.tap(menu.findViewById(R.id.header))
        // The main screen goes to the background before the profile is built, as the system would
        // do on starting a new activity; the logout test resumes this same controller later.
        this.main!!.pause().stop()
        profile = Robolectric.buildActivity(ProfileActivity::class.java, started(ProfileActivity::class.java)).setup()
        val activity = profile.get()
        // The fragment is added asynchronously after setup, so its presence is polled before it is
        // returned.
        harness.idleUntil { activity.supportFragmentManager.findFragmentById(R.id.profileContainer) is ProfileFragment }
        return activity to activity.supportFragmentManager.findFragmentById(R.id.profileContainer) as ProfileFragment
    }

    @Test
    fun profileSavesTheNewNameOnTheServer() {
        openProfile()
        fun openName(): AlertDialog {
            val fragment = profile.get().supportFragmentManager.findFragmentById(R.id.profileContainer) as ProfileFragment
            // The name row is tapped only after the fragment's view model stops loading, so the
            // dialog opens on the loaded profile.
            harness.idleUntil { ViewModelProvider(fragment)[ProfileFragmentViewModel::class.java].loading.value == false }
            scrollAndTap(fragment.requireView().findViewById(R.id.llName))
            return shownDialog(profile.get(), "fragment_dialog") as AlertDialog
        }
        openName()
        // Turned with the dialog open, the screen comes back without it (its callbacks are gone); tapped again, it opens.
        profile.recreate()
        // Waits for the recreated activity to have no dialog fragment under that tag before a new
        // one is opened.
        harness.idleUntil { profile.get().supportFragmentManager.findFragmentByTag("fragment_dialog") == null }
        val dialog = openName()
        val activity = profile.get()
        // Fields are told apart by their hint text; single() throws if two EditTexts share a hint.
        fun field(hint: Int) = views(dialog.window!!.decorView) { it is EditText && it.hint == activity.getString(hint) }.single() as EditText
        field(R.string.Name).setText("Anna")
        field(R.string.h5_surname).setText("Ivanova")
        harness.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        // Saving goes over the network, so the server's stored name is polled; the surname is then
        // read once, since both fields are sent together.
        harness.idleUntil { harness.server.profileField(phone, "Name") == "Anna" }
        assertEquals("Ivanova", harness.server.profileField(phone, "Surname"))
    }

    @Test
    fun deletingTheAccountAsksForTheTextedCodeAndAWrongCodeShowsTheServersMessage() {
        val (activity, fragment) = openProfile()
        val delete = fragment.requireView().findViewById<View>(R.id.bDelete)
        harness.idleUntil { delete.visibility == View.VISIBLE }
        // Each call taps delete, answers the first message dialog with its negative button, and
        // returns the code-entry dialog that follows.
        val codeDialog = {
            scrollAndTap(delete)
            harness.tap(shownDialog(activity, "message_dialog_0").findViewById(R.id.bNegative))
            shownDialog(activity, "fragment_dialog")
        }
        val wrong = codeDialog()
        // The code the server texted for this deletion; the wrong entry below is chosen to differ
        // from it, so it is 2222 when the real code is 1111, and 1111 otherwise.
        val code = harness.server.confirmationCode(phone)!!
        wrong.findViewById<EditText>(R.id.codeInput).setText(if (code == "1111") "2222" else "1111")
        harness.tap(wrong.findViewById(R.id.bPositive))
        // The wrong code's answer appears as a snackbar carrying the server's message text.
        harness.idleUntil { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() == "Wrong code" }
        // Read, the message goes: it lay over the delete button.
        harness.idleUntil { activity.findViewById<View>(com.google.android.material.R.id.snackbar_text) == null }

        val right = codeDialog()
        // The code is read again for the second dialog, because asking again may have made the
        // server issue a new one.
        right.findViewById<EditText>(R.id.codeInput).setText(harness.server.confirmationCode(phone))
        harness.tap(right.findViewById(R.id.bPositive))
        // Both the removed profile and the ended session are checked on the server side before the
        // app's final message is read.
        harness.idleUntil { harness.server.profileRemoved(phone) && !harness.server.hasSession(phone) }
        // The server's word on it; once read, the app is logged out to login.
        harness.tap(shownDialog(activity, "message_dialog_0").findViewById(R.id.bPositive))
        harness.idleUntil { !harness.session.isLoggedIn() }
        // Passes only once the app starts LoginActivity; the call blocks until that intent shows
        // up.
        started(LoginActivity::class.java)
    }

    /** Log out, in the profile's menu, ends the session and opens the login; back from it, the menu shows the signed-out app. */
    @Test
    fun logoutFromTheProfileOpensLoginAndBackFromItTheMenuShowsTheSignedOutApp() {
        val (activity, _) = openProfile()
        // The sign-in's auth pass ends with the payment methods and the profile.
        harness.idleUntil { listOf("GetTripOffers", "GetProfile").all { a -> harness.server.actionsServed().any { it.equals(a, true) } } }
        tapMenuItem(activity, activity.getString(R.string.Logout))
        // Logout must end the session on the server and in the app before the login screen is
        // looked for.
        harness.idleUntil { !harness.server.hasSession(phone) && !harness.session.isLoggedIn() }
        assertFalse(harness.session.isConnected())
        val login = Robolectric.buildActivity(LoginActivity::class.java, started(LoginActivity::class.java)).setup()
        // The profile screen finishes, and tracking data is present again in the session even
        // after logout; the menu check below relies on both.
        harness.idleUntil { activity.isFinishing && harness.session.getTrackingData() != null }
        // Back from the login: the main screen comes back on its menu, without the account.
        login.get().onBackPressed()
        assertTrue(login.get().isFinishing)
        login.pause()
        val main = main!!.restart().resume().get()
        login.stop().destroy()
        val menu = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.primaryNavigationFragment!!.requireView()
        // Signed out, the menu's subtitle shows the auth_for_order text in place of the account's
        // name.
        harness.idleUntil { menu.isShown && menu.findViewById<TextView>(R.id.tv_subtitle).text == main.getString(R.string.auth_for_order) }
        harness.picture(menu, "menu-signed-out")
    }

    @Test
    fun requiredProfileSendsTheRequiredName() {
        // Signing in without a name leaves the profile incomplete, so the server reports a
        // required name field.
        harness.signIn(phone, name = null)
        // As the auth flow opens it (AuthPresenterImpl.onAuth through NavigateInteractorImpl).
        val fields = harness.session.getTrackingData()!!.getFields()!!.filter { it.getPlace() == "profile" && it.getMode() == "strict" }
        val intent = Intent().setClassName(harness.app.packageName, RequiredProfileActivity::class.java.name)
            .putExtras(bundleOf("EXTRA_FIELDS" to fields))
        val activity = Robolectric.buildActivity(RequiredProfileActivity::class.java, intent).setup().get()
        // The screen builds one view per field; this test expects exactly one, the name.
        harness.idleUntil { activity.findViewById<ViewGroup>(R.id.fieldsContainer)?.childCount == 1 }
        (activity.findViewById<ViewGroup>(R.id.fieldsContainer).getChildAt(0) as EditText).setText("Boris")
        scrollAndTap(activity.findViewById(R.id.bSave))
        harness.idleUntil { harness.server.profileField(phone, "Name") == "Boris" }
        // After a successful save the screen finishes itself.
        harness.idleUntil { activity.isFinishing }
    }

    @Test
    fun identityUploadsTheDocumentPhotoAndSubmitShowsTheServersMessage() {
        // A fresh folder name per run keeps this test's uploads apart from any left in shared
        // storage by earlier runs.
        val folder = "identity-${System.nanoTime()}"
        // One required photo item whose options are camera then gallery; AllowSave lets the form
        // be submitted.
        FirebaseRemoteConfig.getInstance().setValues(mapOf("userIdentities" to """{"FolderId":"$folder","AllowSave":true,
            "Items":[{"Status":"document_photo","Title":"Passport","EditType":"Photo","IsRequired":true,
            "Details":{"Options":["camera","gallery"]}}]}"""))
        // Set values take effect only once activated.
        FirebaseRemoteConfig.getInstance().activate()
        harness.signIn(phone, name = null)
        // As the login opens it after the code (LoginActivity).
        val activity = Robolectric.buildActivity(IdentityActivity::class.java,
            IdentityActivity.createIntent(harness.app, AuthResponse.Trigger.Default)).setup().get()
        val rows = activity.findViewById<RecyclerView>(R.id.rvForm)
        harness.idleUntil { rows.adapter?.itemCount == 1 && rows.findViewHolderForAdapterPosition(0)?.itemView?.isShown == true }
        scrollAndTap(rows.findViewHolderForAdapterPosition(0)!!.itemView)
        harness.idleUntil { (activity.supportFragmentManager.fragments.firstOrNull { it is SelectionDialog } as? SelectionDialog)?.dialog?.isShowing == true }
        val options = ((activity.supportFragmentManager.fragments.first { it is SelectionDialog } as SelectionDialog).dialog as AlertDialog).listView
        harness.idleUntil { options.childCount == 2 }
        // The form's options in their order: camera, gallery.
        harness.tap(options.getChildAt(1))
        // peek waits for the picker without consuming it; the next line then takes it off the
        // queue so its result can be returned.
        harness.idleUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_GET_CONTENT }
        val picker = shadowOf(activity).nextStartedActivity
        val photo = File(harness.app.cacheDir, "passport.jpg").apply {
            // A 40 by 30 blank bitmap written as JPEG is enough for the upload; its content is
            // never checked.
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val uploaded = { FirebaseStorage.getInstance().reference.child(folder).listAll().result.items.map { it.name } }
        // The uploaded file is named after the item's Status with a .jpg extension; result is read
        // as the listing task's completed value on each poll.
        harness.idleUntil { uploaded() == listOf("document_photo.jpg") }
        // Submitting saves the profile first; the server refuses it while the account has no name.
        val submit = views(activity.findViewById<TextAccentButton>(R.id.button)) { it.hasOnClickListeners() }
        scrollAndTap(submit[1])
        val form = ViewModelProvider(activity)[IdentityViewModel::class.java]
        harness.idleUntil { form.error.value != null }
        // The form's error holds the server's refusal text verbatim, and the screen stays open.
        assertEquals("Required: Name", form.error.value)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aJointTripsDriverPhotoOpensFullScreen() {
        harness.signIn(phone)
        // Books one seat on a joint trip for this phone; the returned id is used in the deep link
        // below.
        val tripId = harness.server.bookJointTrip(phone, 1)
        // As the trips tab opens a booked joint trip (openDeepLink("openintercityorder", id)).
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("priravik://app?action=openintercityorder&id=$tripId"))
            .setClass(harness.app, JointTripInfoActivity::class.java)
        val info = Robolectric.buildActivity(JointTripInfoActivity::class.java, link).setup().get()
        // The presenter has loaded the trip once it knows the driver's photo URL.
        harness.idleUntil { info.presenter.getPhotoUrl() != null }
        // The trip's sheet, pulled up from its peek, shows the driver's photo.
        val sheet = info.findViewById<View>(R.id.bottomSheetLayout)
        val container = info.findViewById<View>(R.id.photoContainer)
        harness.idleUntil { sheet.isShown && sheet.height > 0 }
        dragUp(sheet)
        // Waits until the photo container's bottom edge lies inside the window, so the tap hits a
        // fully visible view.
        harness.idleUntil { IntArray(2).also { container.getLocationInWindow(it) }[1] + container.height <= container.rootView.height }
        harness.tap(container)
        // The container's tap must start ViewPhotoActivity; the assert checks the class it
        // targets.
        val next = shadowOf(info).nextStartedActivity
        assertEquals(ViewPhotoActivity::class.java.name, next.component?.className)
        val photo = Robolectric.buildActivity(ViewPhotoActivity::class.java, next).setup().get()
        // The full-screen image is loaded asynchronously; its drawable is polled before its title
        // is compared with the presenter's.
        harness.idleUntil { photo.findViewById<android.widget.ImageView>(R.id.photo).drawable != null }
        assertEquals(info.presenter.getPhotoTitle(), photo.findViewById<android.widget.TextView>(R.id.title).text.toString())
    }
}
