/*
 * Shows and edits the user's profile: phone, full name, gender, identity card, birthday and email,
 * plus email subscription, deletion and an emergency button. All state lives in
 * ProfileFragmentViewModel. onViewCreated attaches an observer to each LiveData and then calls
 * init with the arguments that newInstance packed. Each bind method redraws a row and sets its
 * click listener. Clicks open a dialog, and the dialog's callback writes the new value back
 * through a setter on the view model, which then emits again and re-binds the row. Saving,
 * deleting and errors flow the same way and are reported to the host through Callbacks.
 */
package com.priravik.priravik.feature.profile

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import com.priravik.priravik.feature.cpf.CPFActivity
import com.priravik.priravik.feature.phones.PhoneFormatter
import com.priravik.priravik.struct.SuccessMessageResponse
import com.priravik.priravik.ui.widgets.TextAccentButton
import com.priravik.tools.StringExtension
import javax.inject.Inject
import app.analytics.ProfileAnalytics
import app.dialog.AlertDialogFragment
import app.dialog.BirthdayPickerDialog
import app.dialog.GenderDialogFragment
import app.dialog.InputDialog
import app.dialog.PersonNameDialog
import dialogs.showActionSnackbar
import callback.DatePickerCallback
import extensions.setVisible
import extensions.show
import app.model.FieldState
import app.model.ProfileField
import utils.DateUtils
import app.notification.SnackbarHelper
import app.databinding.FragmentProfileBinding

/**
 * Hosts the profile screen. It renders view-model state and forwards user edits back, so it holds
 * no profile data of its own.
 */
class ProfileFragment : ProfileBaseFragment() {

    companion object {
        /**
         * Defaults to seven rows: every field type except IDENTITY_CARD.
         */
        fun newInstance(
            fields: ArrayList<ProfileField> = arrayListOf(
                ProfileField(ProfileField.FieldType.PHONE),
                ProfileField(ProfileField.FieldType.NAME),
                ProfileField(ProfileField.FieldType.SURNAME),
                ProfileField(ProfileField.FieldType.PATRONYMIC),
                ProfileField(ProfileField.FieldType.GENDER),
                ProfileField(ProfileField.FieldType.BIRTH),
                ProfileField(ProfileField.FieldType.EMAIL)
            ),
            uri: Uri? = null,
            resetProfile: Boolean = false,
            useDataFromHello: Boolean = false,
            callbacks: Callbacks? = null
        ): ProfileFragment {
            return ProfileFragment().apply {
                // Callbacks are set on the instance, not in the arguments, so a fragment that the
                // system recreates has null callbacks until the host sets them again.
                this.callbacks = callbacks
                arguments = Bundle().apply {
                    // The field list is stored as a JSON string under "extraFields" for init to
                    // read back.
                    putString("extraFields", com.google.gson.Gson().toJson(fields))
                    putParcelable("extraUri", uri)
                    putBoolean("extraResetProfile", resetProfile)
                    putBoolean("extraUseDataFromHello", useDataFromHello)
                }
            }
        }
    }

    /**
     * Set in onCreateView. Any member that reads it, isSaveButtonVisible included, is only valid
     * between onCreateView and the end of the view's life.
     */
    private lateinit var binding: FragmentProfileBinding

    /**
     * Nullable: every use goes through ?. so host notifications are dropped silently when none is
     * set.
     */
    private var callbacks: Callbacks? = null

    @Inject
    lateinit var profileAnalytics: ProfileAnalytics

    /**
     * Scoped to this fragment, so the state survives configuration changes while the fragment
     * instance stays alive.
     */
    private val profileViewModel: ProfileFragmentViewModel by viewModels()

    /**
     * Save-button visibility follows profileLoaded. Several click handlers use it as a second gate
     * alongside hasValidChanges.
     */
    private val isSaveButtonVisible: Boolean
        get() = binding.bSave.visibility == View.VISIBLE

    /**
     * Shows one row per requested field and sets its title from getFieldText. Types with no
     * matching case are ignored.
     */
    private fun bindFields(fields: List<ProfileField>) {
        // Collects the titles of the name parts, because NAME, SURNAME and PATRONYMIC share a
        // single row.
        val names = mutableListOf<String?>()
        fields
            .forEach { field ->
                when (field.type) {
                    ProfileField.FieldType.PHONE -> {
                        binding.tvPhoneTitle.text = getFieldText(field)
                        binding.llPhone.show()
                    }

                    ProfileField.FieldType.NAME,
                    ProfileField.FieldType.SURNAME,
                    ProfileField.FieldType.PATRONYMIC -> {
                        // NAME always adds its title. SURNAME and PATRONYMIC add theirs only in
                        // "strict" mode. For example, NAME plus a strict SURNAME gives a title
                        // like "Name, Surname".
                        if (
                            field.type == ProfileField.FieldType.NAME ||
                            field.getMode() == "strict"
                        ) {
                            names += getFieldText(field)
                        }
                        // Rewritten on each name-type field, so after the loop the title holds
                        // every collected part, joined with ", ".
                        binding.tvNameTitle.text = names.joinToString()
                        binding.llName.show()
                    }

                    ProfileField.FieldType.GENDER -> {
                        binding.tvGenderTitle.text = getFieldText(field)
                        binding.llGender.show()
                    }

                    ProfileField.FieldType.IDENTITY_CARD -> {
                        binding.tvIdentityCardTitle.text = getFieldText(field)
                        binding.llIdentityCard.show()
                    }

                    ProfileField.FieldType.BIRTH -> {
                        binding.tvBirthdayTitle.text = getFieldText(field)
                        binding.llBirthday.show()
                    }

                    ProfileField.FieldType.EMAIL -> {
                        binding.tvEmailTitle.text = getFieldText(field)
                        binding.llEmail.show()
                    }

                    else -> {

                    }
                }
            }
    }

    /**
     * Gets the enabled state and click behaviour from two inputs: whether a birthday exists and
     * whether the view model reports valid changes.
     */
    private fun bindBirthday(birthDay: String?) {
        val isEditable = profileViewModel.hasValidChanges()
        val birthDayNotNull = !birthDay.isNullOrBlank()
        // A birthday that is already set is shown read-only. Without one, the row is still shown
        // disabled if nothing is editable yet.
        if (birthDayNotNull || !isEditable) {
            // Disabled only when a birthday exists. With no birthday, the row stays clickable so a
            // tap can show the fill warning.
            binding.llBirthday.isEnabled = !birthDayNotNull

            with(binding.tvBirthdayTitle) {
                isEnabled = false
            }

            with(binding.tvBirthday) {
                isEnabled = false
                text = if (birthDayNotNull) birthDay else getString(R.string.NotIndicated)
            }

        } else {
            with(binding.llBirthday) {
                isEnabled = true
            }

            with(binding.tvBirthdayTitle) {
                isEnabled = true
            }

            with(binding.tvBirthday) {
                isEnabled = true
                text = getString(R.string.NotIndicated)
            }
        }
        // A non-blank birthday makes a tap do nothing. Without one, the tap opens the picker if
        // editing is allowed or the save button is shown, and otherwise shows the fill warning.
        binding.llBirthday.setOnClickListener {
            if (!birthDayNotNull && (isEditable || isSaveButtonVisible)) {
                profileAnalytics.logBirthdayClick()
                showBirthdayPicker(birthDay)
            } else if (!birthDayNotNull) {
                showFillWarning()
            }
        }
    }

    /**
     * Skips opening while the activity is finishing, so no dialog is attached to a dying host.
     */
    private fun showBirthdayPicker(birth: String?) {
        if (activity?.isFinishing == true) {
            return
        }

        val birthdayPickerDialog = BirthdayPickerDialog().apply {
            arguments = Bundle().apply {
                if (!birth.isNullOrBlank()) {
                    // The picker is pre-filled only when parsing gives at least three parts, read
                    // as day, month and year. Otherwise the arguments stay empty.
                    val date = DateUtils.parseDate(birth)?.takeIf { it.size >= 3 }
                    if (date != null) {
                        putInt("day", date[0])
                        putInt("month", date[1])
                        putInt("year", date[2])
                    }
                }
            }

            callback = (object : DatePickerCallback {
                override fun onCancel() {
                    profileAnalytics.logProfileDialog("birthday", false)
                }

                override fun onDateSet(selectedYear: Int, selectedMonth: Int, selectedDay: Int) {
                    profileAnalytics.logProfileDialog("birthday", true)
                    // The picker reports year, month, day, but formatDate takes day, month, year,
                    // so the order is swapped here.
                    profileViewModel.setBirthday(DateUtils.formatDate(selectedDay, selectedMonth, selectedYear))
                }

                override fun onDismiss() {
                    profileAnalytics.logProfileDialogDismiss("birthday")
                }
            })
        }
        birthdayPickerDialog.open(parentFragmentManager, "datePicker")
    }

    /**
     * Opens a single-line input dialog whose title depends on whether an email already exists. The
     * "validEmail" rule is passed in for the dialog to check the input.
     */
    private fun showEmailDialog(email: String?) {
        if (activity?.isFinishing == true) {
            return
        }

        hideKeyboard()

        val title: String
        if (!email.isNullOrBlank()) {
            title = getString(R.string.ChangeEmail)
        } else {
            title = getString(R.string.FillEmail)
        }

        val dialog = InputDialog.create(
            title,
            email,
            null,
            32,
            listOf("validEmail"),
            emptyList(),
            true,
            getString(R.string.Ok),
            object : InputDialog.Listener {
                override fun onTextAction(text: String) {
                    profileAnalytics.logProfileDialog("email", true)
                    // The analytics event is logged on every confirm, but the view model is told
                    // only when the text actually changed.
                    if (email != text) {
                        profileViewModel.setEmail(text)
                    }
                }

                override fun onDismiss() {
                    profileAnalytics.logProfileDialogDismiss("email")
                }
            },
            1,
            320
        )
        dialog.present(parentFragmentManager, "fragment_dialog")
    }

    /**
     * Receives the view model's errorMessage, which carries the server's answer to a delete
     * request. Each known balance state opens a code dialog with its own wording. Any other value
     * is treated as an error.
     */
    private fun showDeleteConfirmation(message: String) {
        hideKeyboard()
        when (message) {
            "positiveBalance" -> {
                val codeDialog = CodeConfirmDialog.newInstance(
                    null,
                    getString(R.string.ConfirmDeleteProfileDescriptionPositiveBalance)
                )
                codeDialog.setCallbacks(object : CodeConfirmDialog.OnCodeEnteredListener {
                    override fun onCodeEntered(code: String) {
                        // The entered code is sent back to finish the deletion, whose result again
                        // comes through the view model.
                        profileViewModel.confirmDeleteProfile(code)
                    }
                })
                codeDialog.open(parentFragmentManager, "fragment_dialog")
            }

            "neutralBalance" -> {
                val codeDialog = CodeConfirmDialog.newInstance(
                    getString(R.string.ConfirmDeleteProfileSecondStepTitle),
                    getString(R.string.ConfirmDeleteProfileDescriptionNeutralBalance)
                )
                codeDialog.setCallbacks(object : CodeConfirmDialog.OnCodeEnteredListener {
                    override fun onCodeEntered(code: String) {
                        profileViewModel.confirmDeleteProfile(code)
                    }
                })
                codeDialog.open(parentFragmentManager, "fragment_dialog")
            }

            else -> showError()
        }
    }

    /**
     * Uses the same edit gate as bindSex. A disabled look still allows taps, which show the fill
     * warning unless the save button is visible.
     */
    private fun bindEmail(email: String?, subscription: Boolean?) {
        val isEditable: Boolean = profileViewModel.hasValidChanges()
        binding.tvEmailTitle.isEnabled = isEditable
        binding.tvEmail.isEnabled = isEditable
        binding.llEmail.setOnClickListener {
            if (!isEditable && !isSaveButtonVisible) {
                showFillWarning()
            } else {
                profileAnalytics.logMailClick()
                showEmailDialog(email)
            }
        }
        binding.tvEmail.text = if (email.isNullOrBlank()) getString(R.string.NotIndicated) else email

        with(binding.llSubscription) {
            // The subscription row appears only when there is an email and the view model reported
            // a subscription state.
            visibility = if (!email.isNullOrBlank() && subscription != null) View.VISIBLE else View.GONE
            // Tapping anywhere on the row toggles the switch, which then runs the checked listener
            // below.
            setOnClickListener { binding.swSubscription.toggle() }
        }
        with(binding.swSubscription) {
            // The listener is cleared before isChecked is set, so redrawing the row does not count
            // as a user change and does not call setNotificationsEnabled.
            setOnCheckedChangeListener(null)
            // A null subscription shows as checked, but in that case the row itself is hidden.
            isChecked = subscription ?: true
            setOnCheckedChangeListener { _, isChecked ->
                profileAnalytics.logMailStatus(isChecked)
                profileViewModel.setNotificationsEnabled(isChecked)
            }
        }
    }

    /**
     * Parameters arrive as surname, name, patronymic, while PersonNameDialog.create takes name
     * before surname.
     */
    private fun showNameDialog(
        surnameField: FieldState?,
        nameField: FieldState?,
        patronymicField: FieldState?
    ) {
        if (activity?.isFinishing == true) {
            return
        }

        hideKeyboard()

        val dialog = PersonNameDialog.create(
            getString(R.string.FillName),
            nameField,
            surnameField,
            patronymicField,
            true,
            getString(R.string.Ok),
            object : PersonNameDialog.PersonNameCallbacks {
                override fun onFieldEmpty(field: FieldState?) {
                    profileAnalytics.logFnDialogError()
                }

                override fun onConfirmed(
                    name: String?,
                    surname: String?,
                    patronymic: String?
                ) {
                    profileAnalytics.logProfileDialog("fio", true)
                    // Confirming with all three values unchanged logs the event but skips the
                    // update.
                    if (nameField?.value == name && surnameField?.value == surname && patronymicField?.value == patronymic) {
                        return
                    }
                    // updateFullName takes surname first. This is a third argument order, so keep
                    // it aligned when editing.
                    profileViewModel.updateFullName(surname, name, patronymic)
                }

                override fun onDismiss() {
                    profileAnalytics.logProfileDialogDismiss("fio")
                }
            }
        )
        dialog.present(parentFragmentManager, "fragment_dialog")
    }

    private fun bindName(surname: FieldState?, name: FieldState?, patronymic: FieldState?) {
        // A required part left empty leaves the whole name unset
        val result = when {
            // Example: a required surname with no value makes the result "", so the row shows
            // NotIndicated even when the name is filled.
            surname?.isRequired == true && surname.value.isNullOrEmpty() -> ""
            name?.isRequired == true && name.value.isNullOrEmpty() -> ""
            patronymic?.isRequired == true && patronymic.value.isNullOrEmpty() -> ""
            else -> StringExtension.joinIgnoreIfEmpty(
                " ",
                surname?.value, name?.value, patronymic?.value
            )
        }

        binding.tvName.text = if (result.isBlank()) getString(R.string.NotIndicated) else result
        with(binding.llName) {
            show()
            // Unlike the other rows, the name row always opens its dialog. It has no edit gate.
            setOnClickListener {
                profileAnalytics.logFnClick()
                showNameDialog(surname, name, patronymic)
            }
        }
    }

    /**
     * A null card hides the row and sets no listener. An empty string keeps the row visible and
     * shows NotIndicated.
     */
    private fun bindIdentityCard(identityCard: String?, isNeedCheckCpf: Boolean) {
        val identityCardNotNull = identityCard != null
        if (identityCardNotNull) {
            with(binding.tvIdentityCard) {
                text = if (identityCard.isNullOrBlank()) getString(R.string.NotIndicated) else identityCard
            }

            binding.llIdentityCard.setOnClickListener {
                profileAnalytics.logIcClick()
                // When a CPF check is needed, the tap opens CPFActivity instead of the inline
                // dialog.
                if (isNeedCheckCpf) {
                    startActivity(CPFActivity.newIntent(requireContext(), false))
                } else {
                    showIdentityCardDialog(identityCard)
                }
            }
        }
        binding.llIdentityCard.setVisible(identityCardNotNull)
    }

    private fun showIdentityCardDialog(identityCard: String?) {
        if (activity?.isFinishing == true) {
            return
        }

        hideKeyboard()

        val dialog = InputDialog.create(
            getString(R.string.specify_identity_card),
            identityCard,
            null,
            2,
            emptyList(),
            emptyList(),
            true,
            getString(R.string.Ok),
            object : InputDialog.Listener {
                override fun onTextAction(text: String) {
                    profileAnalytics.logProfileDialog("identityCard", true)
                    // The card is sent to the view model only when the text differs from the
                    // current value.
                    if (identityCard != text) {
                        profileViewModel.setIdentityCard(text)
                    }
                }

                override fun onDismiss() {
                    profileAnalytics.logProfileDialogDismiss("identityCard")
                }
            }
        )
        dialog.present(parentFragmentManager, "fragment_dialog")
    }

    private fun bindPhone(phone: String?, phoneFormatter: PhoneFormatter) {
        // The stored phone has no leading plus, so one is added before formatting.
        binding.tvPhone.text = if (!phone.isNullOrBlank()) phoneFormatter.formatPhone("+$phone", true) else getString(R.string.NotIndicated)
    }

    private fun bindSex(sex: String?, sexName: String?) {
        val isEditable = profileViewModel.hasValidChanges()
        binding.tvGenderTitle.isEnabled = isEditable
        binding.tvGender.isEnabled = isEditable

        binding.llGender.setOnClickListener {
            if (!isEditable && !isSaveButtonVisible) {
                showFillWarning()
            } else {
                profileAnalytics.logSexClick()
                showSexDialog(sex)
            }
        }
        binding.tvGender.text = if (sexName.isNullOrBlank()) getString(R.string.NotIndicated) else sexName
    }

    private fun showSexDialog(sex: String?) {
        if (activity?.isFinishing == true) {
            return
        }

        hideKeyboard()

        val dialog = GenderDialogFragment.create(
            sex,
            object : GenderDialogFragment.GenderCallbacks {
                // Set once a gender is picked, so the dismiss that follows a selection is not
                // logged as a cancel.
                private var selected = false

                override fun onGenderSelected(value: String) {
                    selected = true
                    profileAnalytics.logProfileDialog("sex", true)
                    profileViewModel.setGender(value)
                }

                override fun onDismiss() {
                    if (!selected) {
                        profileAnalytics.logProfileDialog("sex", false)
                    }
                }
            }
        )

        dialog.present(parentFragmentManager, "fragment_dialog")
    }

    /**
     * The snackbar action opens the name dialog by clicking the name row, which is also how
     * highlightField opens panels.
     */
    private fun showFillWarning() {
        showActionSnackbar(
            getString(R.string.fio_and_birthday_warning),
            getString(R.string.specify),
            View.OnClickListener {
                // The action may fire after the view is gone, so the binding is touched only while
                // the view is active.
                if (isViewActive()) {
                    binding.llName.callOnClick()
                }
            }
        )
    }

    /**
     * Mirrors the loader state to the host through onLoading so it can react, for example by
     * blocking its own controls.
     */
    private fun showLoader(show: Boolean) {
        with(binding) {
            if (show) {
                loaderLayout.loader.show()
                loaderLayout.loader.showLoading(requireActivity())
            } else {
                loaderLayout.loader.hideLoading(requireActivity())
            }
        }
        callbacks?.onLoading(show)
    }

    /**
     * Sets the click listener whether or not the button is shown. The listener opens a
     * confirmation dialog with "No" and "Yes" labels.
     */
    private fun showDeleteButton(show: Boolean) {
        with(binding.bDelete) {
            visibility = if (show) View.VISIBLE else View.GONE
            setOnClickListener {
                hideKeyboard()
                val message = getString(R.string.ConfirmDeleteProfileTitle)
                val description = getString(R.string.ConfirmDeleteProfileDescription)
                val noBtn = getString(R.string.No)
                val yesBtn = getString(R.string.Yes)
                showDialog(
                    object : AlertDialogFragment.EmptyListener() {
                        // Only "Yes" (the negative button) starts the deletion request. Its
                        // reply arrives as a code handled by showDeleteConfirmation.
                        override fun onNegative(listenerId: Int) {
                            profileViewModel.requestDeleteProfile()
                        }
                    },
                    message,
                    description,
                    true,
                    noBtn,
                    yesBtn,
                    null,
                    0
                )
            }
        }
    }

    /**
     * The listener is removed when the button is hidden, so a stale tap cannot call onFinish.
     */
    private fun showEmergencyButton(show: Boolean) {
        with(binding.bEmergency) {
            setVisible(show)
            if (show) {
                setOnClickListener {
                    closeKeyboard()
                    // The host's onFinish is posted to the UI thread through the activity, and is
                    // skipped if the fragment is detached.
                    activity?.runOnUiThread {
                        profileAnalytics.logEmergencyContactClick()
                        callbacks?.onFinish()
                    }
                }
            } else {
                setOnClickListener(null)
            }
        }
    }

    /**
     * Only NAME, BIRTH and EMAIL can be focused. Focusing means opening that row's dialog through
     * its click listener.
     */
    private fun highlightField(field: ProfileField.FieldType) {
        when (field) {
            ProfileField.FieldType.NAME -> focusPanel(binding.llName)
            ProfileField.FieldType.BIRTH -> focusPanel(binding.llBirthday)
            ProfileField.FieldType.EMAIL -> focusPanel(binding.llEmail)
            else -> {
                // do nothing
            }
        }
    }

    private fun focusPanel(view: View?) {
        // Disabled rows are skipped. For example, llBirthday is disabled once a birthday is set,
        // so a BIRTH focus then does nothing.
        if (view == null || !view.isEnabled) {
            return
        }

        // The click is posted so it runs after the current frame, once the bind methods have set
        // the row's listener.
        view.post { clickPanel(view) }
    }

    private fun clickPanel(view: View) = view.callOnClick()

    /**
     * Shows the view model's successMessage. The host learns through onInfoDismissed when the user
     * closes it.
     */
    private fun showInfoDialog(message: String) {
        showMessageDialog(
            object : AlertDialogFragment.EmptyListener() {
                override fun onDismissed(listenerId: Int) {
                    callbacks?.onInfoDismissed()
                }
            },
            message,
            true,
            getString(R.string.Understood),
            null,
            null,
            0
        )
    }

    /**
     * A non-empty custom text from the field wins. Otherwise the default title for its type is
     * used, and unknown types get null.
     */
    private fun getFieldText(value: ProfileField): String? {
        value.text?.takeIf { it.isNotEmpty() }?.let { return it }
        return when (value.type) {
            ProfileField.FieldType.PHONE -> getString(R.string.prompt_phone)
            ProfileField.FieldType.NAME -> getString(R.string.Name)
            ProfileField.FieldType.SURNAME -> getString(R.string.surname)
            ProfileField.FieldType.PATRONYMIC -> getString(R.string.patronymic)
            ProfileField.FieldType.GENDER -> getString(R.string.gender)
            ProfileField.FieldType.IDENTITY_CARD -> getString(R.string.identity_card)
            ProfileField.FieldType.BIRTH -> getString(R.string.date_birth)
            ProfileField.FieldType.EMAIL -> getString(R.string.email)
            else -> null
        }
    }

    /**
     * The message is shown whatever the outcome, but onSaved fires only when success is exactly
     * true. A null response does nothing.
     */
    private fun handleSuccess(response: SuccessMessageResponse?) {
        response?.message?.let {
            showMessage(it, Snackbar.LENGTH_SHORT)
        }
        val isSuccess = response?.success

        if (isSuccess == true) {
            callbacks?.onSaved()
        }
    }

    override fun createSnackbar(message: String?, duration: Int): Snackbar? {
        // Snackbars go into the fragment's own container and sit above the save button while it is
        // visible. If the helper returns null, the base class builds one instead.
        val s: Snackbar? = SnackbarHelper.make(binding.snackbarContainer, message, duration)?.apply {
            if (isSaveButtonVisible) {
                setAnchorView(binding.bSave)
            }
        } ?: super.createSnackbar(message, duration)
        return s
    }

    /**
     * The loader is always hidden after the base handling. Only empty-field and delete-profile
     * errors get an extra message here.
     */
    override fun handleRestartAppException(e: Exception?) {
        super.handleRestartAppException(e)
        showLoader(false)
        if (e is EmptyFieldsException) {
            showMessage(getString(R.string.EmptyFields), Snackbar.LENGTH_LONG)
        } else if (e is DeleteProfileException) {
            // A delete error shows its own message when it has one, and a generic network error
            // otherwise.
            showMessage(
                if (!e.message.isNullOrBlank()) e.message!!
                else getString(R.string.NetworkProblemsError),
                Snackbar.LENGTH_LONG
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After the fragment is destroyed no host callback is made until a new instance is configured.
        callbacks = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The loader is set up with its progress indicator turned off before any loading state
        // arrives.
        binding.loaderLayout.loader.setShowProgress(false)
        with(binding.bSave) {
            setCallbacks(object : TextAccentButton.OnSectionClickListener {
                override fun onSectionClick(section: Int) {
                    profileAnalytics.logProfileContinue()
                    // Saving goes through the view model, and its outcome arrives through
                    // saveResult and errorEvents.
                    profileViewModel.saveProfile()
                }
            })
        }

        with(profileViewModel) {
            // Observers are tied to viewLifecycleOwner, so they stop when the view is destroyed
            // and are added again with a new view.
            fields.observe(viewLifecycleOwner) {
                bindFields(it)
            }
            loading.observe(viewLifecycleOwner) {
                showLoader(it)
            }
            nameVisible.observe(viewLifecycleOwner) {
                binding.nameHint.setVisible(it)
            }
            profileLoaded.observe(viewLifecycleOwner) {
                binding.bSave.setVisible(it)
            }
            phoneInfo.observe(viewLifecycleOwner) {
                bindPhone(it.first, it.second)
            }
            birthday.observe(viewLifecycleOwner) {
                bindBirthday(it)
            }
            validation.observe(viewLifecycleOwner) {
                bindName(it.first, it.second, it.third)
            }
            genderPair.observe(viewLifecycleOwner) {
                bindSex(it.first, it.second)
            }
            identityCard.observe(viewLifecycleOwner) {
                bindIdentityCard(it.first, it.second)
            }
            emailInfo.observe(viewLifecycleOwner) {
                bindEmail(it.first, it.second)
            }
            confirmed.observe(viewLifecycleOwner) {
                showEmergencyButton(it)
            }
            deleteAccountVisible.observe(viewLifecycleOwner) {
                showDeleteButton(it)
            }
            // Despite its name, this stream carries the deletion answer codes handled by
            // showDeleteConfirmation.
            errorMessage.observe(viewLifecycleOwner) {
                showDeleteConfirmation(it)
            }
            successMessage.observe(viewLifecycleOwner) {
                showInfoDialog(it)
            }
            focusedField.observe(viewLifecycleOwner) {
                highlightField(it)
            }
            saveResult.observe(viewLifecycleOwner) {
                handleSuccess(it)
            }
            missingProfile.observe(viewLifecycleOwner) {
                callbacks?.onCancelled()
            }
            errorEvents.observe(viewLifecycleOwner) {
                handleRestartAppException(it)
            }
            // Called only after every observer is attached, passing the bundle built in
            // newInstance.
            init(arguments)
        }
    }

    /**
     * The host's view of the screen's lifecycle: completion, absence of a profile, closing the
     * info dialog, loading and the emergency exit.
     */
    interface Callbacks {
        /**
         * Fired from handleSuccess only when the save response reports success.
         */
        fun onSaved()

        /**
         * Fired whenever missingProfile emits, whatever its value.
         */
        fun onCancelled()

        /**
         * Fired when the info dialog opened from successMessage is dismissed.
         */
        fun onInfoDismissed()

        /**
         * Mirrors every loader show or hide from showLoader.
         */
        fun onLoading(loading: Boolean)

        /**
         * Fired from the emergency button click, on the UI thread.
         */
        fun onFinish()
    }
}
