package com.priravik.priravik.feature.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import app.model.AuthResponse
import app.model.KeyValue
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
import extensions.IntentHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppHarness

/** The profile jobs from the main screen's entries, for a signed-in app against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @get:Rule
    val harness = AppHarness()

    private val phone = "+79990000001"

    /** The profile as the main screen opens it (onProfileClicked), once its fragment is there. */
    private fun openProfile(): Pair<ProfileActivity, ProfileFragment> {
        harness.signIn(phone)
        // The user opens the profile once the sign-in's auth pass has ended with the profile.
        harness.idleUntil { harness.server.actionsServed().any { it.equals("GetProfile", true) } }
        val activity = Robolectric.buildActivity(ProfileActivity::class.java,
            IntentHelper.createIntent(harness.app, ProfileActivity::class.java)).setup().get()
        harness.idleUntil { activity.supportFragmentManager.findFragmentById(R.id.profileContainer) is ProfileFragment }
        return activity to activity.supportFragmentManager.findFragmentById(R.id.profileContainer) as ProfileFragment
    }

    @Test
    fun profileSavesTheNewNameOnTheServer() {
        val (_, fragment) = openProfile()
        val viewModel = ViewModelProvider(fragment)[ProfileFragmentViewModel::class.java]
        harness.idleUntil { viewModel.loading.value == false }
        viewModel.updateFullName("Ivanova", "Anna", null)
        harness.idleUntil { harness.server.profileField(phone, "Name") == "Anna" }
        assertEquals("Ivanova", harness.server.profileField(phone, "Surname"))
    }

    @Test
    fun deletingTheAccountAsksForTheTextedCodeAndAWrongCodeShowsTheServersMessage() {
        val (activity, fragment) = openProfile()
        val delete = fragment.requireView().findViewById<android.view.View>(R.id.bDelete)
        harness.idleUntil { delete.visibility == android.view.View.VISIBLE }
        val codeDialog = {
            delete.performClick()
            harness.idleUntil { activity.supportFragmentManager.findFragmentByTag("message_dialog_0") != null }
            (activity.supportFragmentManager.findFragmentByTag("message_dialog_0") as DialogFragment).dialog!!.findViewById<android.view.View>(R.id.bNegative).performClick()
            harness.idleUntil { (activity.supportFragmentManager.findFragmentByTag("fragment_dialog") as? DialogFragment)?.dialog?.isShowing == true }
            (activity.supportFragmentManager.findFragmentByTag("fragment_dialog") as DialogFragment).dialog!!
        }
        val wrong = codeDialog()
        val code = harness.server.confirmationCode(phone)!!
        wrong.findViewById<EditText>(R.id.codeInput).setText(if (code == "1111") "2222" else "1111")
        wrong.findViewById<android.view.View>(R.id.bPositive).performClick()
        harness.idleUntil { activity.findViewById<android.widget.TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() == "Wrong code" }

        val right = codeDialog()
        right.findViewById<EditText>(R.id.codeInput).setText(harness.server.confirmationCode(phone))
        right.findViewById<android.view.View>(R.id.bPositive).performClick()
        harness.idleUntil { harness.server.profileRemoved(phone) && !harness.server.hasSession(phone) }
        // The server's word on it; once read, the app is logged out to login.
        harness.idleUntil { (activity.supportFragmentManager.findFragmentByTag("message_dialog_0") as? DialogFragment)?.dialog?.isShowing == true }
        (activity.supportFragmentManager.findFragmentByTag("message_dialog_0") as DialogFragment).dialog!!.findViewById<android.view.View>(R.id.bPositive).performClick()
        harness.idleUntil { !harness.session.isLoggedIn() && shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun logoutFromTheProfileEndsTheSessionAndOpensLogin() {
        val (activity, _) = openProfile()
        // The sign-in's auth pass ends with the payment methods and the profile.
        harness.idleUntil { listOf("GetTripOffers", "GetProfile").all { a -> harness.server.actionsServed().any { it.equals(a, true) } } }
        repeat(10) { harness.idleUntil { true }; Thread.sleep(30) }
        shadowOf(activity).clickMenuItem(R.id.action_logout)
        harness.idleUntil { !harness.server.hasSession(phone) && !harness.session.isLoggedIn() }
        assertFalse(harness.session.isConnected())
        harness.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun requiredProfileSendsTheRequiredName() {
        harness.signIn(phone, name = null)
        // As the auth flow opens it (AuthPresenterImpl.onAuth through NavigateInteractorImpl).
        val fields = harness.session.getTrackingData()!!.getFields()!!.filter { it.getPlace() == "profile" && it.getMode() == "strict" }
        val intent = Intent().setClassName(harness.app.packageName, RequiredProfileActivity::class.java.name)
            .putExtras(bundleOf("EXTRA_FIELDS" to fields))
        val activity = Robolectric.buildActivity(RequiredProfileActivity::class.java, intent).setup().get()
        harness.idleUntil { activity.findViewById<android.view.ViewGroup>(R.id.fieldsContainer)?.childCount == 1 }
        (activity.findViewById<android.view.ViewGroup>(R.id.fieldsContainer).getChildAt(0) as EditText).setText("Boris")
        activity.findViewById<android.view.View>(R.id.bSave).performClick()
        harness.idleUntil { harness.server.profileField(phone, "Name") == "Boris" }
        harness.idleUntil { activity.isFinishing }
    }

    @Test
    fun identityUploadsTheDocumentPhotoAndSubmitShowsTheServersMessage() {
        val folder = "identity-${System.nanoTime()}"
        FirebaseRemoteConfig.getInstance().setValues(mapOf("userIdentities" to """{"FolderId":"$folder","AllowSave":true,
            "Items":[{"Status":"document_photo","Title":"Passport","EditType":"Photo","IsRequired":true,
            "Details":{"Options":["camera","gallery"]}}]}"""))
        FirebaseRemoteConfig.getInstance().activate()
        harness.signIn(phone, name = null)
        // As the login opens it after the code (LoginActivity).
        val activity = Robolectric.buildActivity(IdentityActivity::class.java,
            IdentityActivity.createIntent(harness.app, AuthResponse.Trigger.Default)).setup().get()
        val rows = activity.findViewById<RecyclerView>(R.id.rvForm)
        harness.idleUntil { rows.adapter?.itemCount == 1 }
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        harness.idleUntil { activity.supportFragmentManager.fragments.any { it is SelectionDialog } }
        val panel = activity.supportFragmentManager.fragments.first { it is SelectionDialog } as SelectionDialog
        panel.listener!!.onSelect(KeyValue("gallery", "Gallery"))
        harness.idleUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_GET_CONTENT }
        val picker = shadowOf(activity).nextStartedActivity
        val photo = File(harness.app.cacheDir, "passport.jpg").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val uploaded = { FirebaseStorage.getInstance().reference.child(folder).listAll().result.items.map { it.name } }
        harness.idleUntil { uploaded() == listOf("document_photo.jpg") }
        // Submitting saves the profile first; the server refuses it while the account has no name.
        activity.findViewById<TextAccentButton>(R.id.button).clickSection(1)
        val form = ViewModelProvider(activity)[IdentityViewModel::class.java]
        harness.idleUntil { form.error.value != null }
        assertEquals("Required: Name", form.error.value)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aJointTripsDriverPhotoOpensFullScreen() {
        harness.signIn(phone)
        val tripId = harness.server.bookJointTrip(phone, 1)
        // As the trips tab opens a booked joint trip (openDeepLink("openintercityorder", id)).
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("priravik://app?action=openintercityorder&id=$tripId"))
            .setClass(harness.app, JointTripInfoActivity::class.java)
        val info = Robolectric.buildActivity(JointTripInfoActivity::class.java, link).setup().get()
        harness.idleUntil { info.presenter.getPhotoUrl() != null }
        info.findViewById<android.view.View>(R.id.photoContainer).performClick()
        val next = shadowOf(info).nextStartedActivity
        assertEquals(ViewPhotoActivity::class.java.name, next.component?.className)
        val photo = Robolectric.buildActivity(ViewPhotoActivity::class.java, next).setup().get()
        harness.idleUntil { photo.findViewById<android.widget.ImageView>(R.id.photo).drawable != null }
        assertEquals(info.presenter.getPhotoTitle(), photo.findViewById<android.widget.TextView>(R.id.title).text.toString())
    }
}
