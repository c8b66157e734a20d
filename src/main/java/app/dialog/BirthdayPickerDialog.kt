/*
 * Shows a date-of-birth picker built from three wheels (year, month, day) inside an AlertDialog
 * and reports the chosen date through `callback`. `onCreate` sets the initial date and year range,
 * inflates the wheels and attaches their adapters. `onCreateDialog` positions the wheels and wraps
 * them in the dialog. Scrolling a wheel updates the `year`, `month` and `day` fields, then
 * `updateMonths` and `updateDays` shrink the month and day ranges so no date after today can be
 * picked. When the locale language is "fa", the fields hold Persian calendar values, which are
 * turned back into Gregorian on confirm.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import app.notification.AlertDialogs
import app.notification.DialogButtonListener
import app.notification.LanguageHandler
import app.ui.adapters.ArrayWheelAdapter
import app.ui.adapters.NumericWheelAdapter
import calendar.CalendarFields
import callback.DatePickerCallback
import com.priravik.base.R
import kankan.wheel.widget.OnWheelScrollListener
import kankan.wheel.widget.WheelView
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

class BirthdayPickerDialog : BaseDialogFragment() {
    /**
     * Today's date, from which every upper bound on year, month and day is read.
     */
    private lateinit var curCalendar: Calendar
    private var dayAdapter: NumericWheelAdapter? = null
    private lateinit var dayView: WheelView
    private var day: Int = 0
    private val dayScrollListener: OnWheelScrollListener = object : OnWheelScrollListener {
        override fun onScrollingFinished(wheel: WheelView) {
            // Wheel items are zero-based, so item 0 is day 1.
            day = wheel.currentItem + 1
        }

        override fun onScrollingStarted(wheel: WheelView) {
        }
    }
    /**
     * Fallback for the remote "minimumAge" value read in onCreate.
     */
    private val minAge: Int = 16
    private var minYear: Int = 0
    private var monthAdapter: ArrayWheelAdapter? = null
    private lateinit var monthView: WheelView
    private var month: Int = 0
    private val monthScrollListener: OnWheelScrollListener = object : OnWheelScrollListener {
        override fun onScrollingFinished(wheel: WheelView) {
            month = wheel.currentItem + 1
            // Month lengths differ, so the day range is recomputed after every month change.
            updateDays()
        }

        override fun onScrollingStarted(wheel: WheelView) {
        }
    }
    private lateinit var threeWheelView: View
    private var yearAdapter: NumericWheelAdapter? = null
    private lateinit var yearView: WheelView
    private var year: Int = 0
    private val yearScrollListener: OnWheelScrollListener = object : OnWheelScrollListener {
        override fun onScrollingFinished(wheel: WheelView) {
            // For example, minYear 1940 and item 50 give 1990; months are clamped before days
            // because the day limit depends on the month.
            year = minYear + wheel.currentItem
            updateMonths()
            updateDays()
        }

        override fun onScrollingStarted(wheel: WheelView) {
        }
    }
    private var locale: Locale? = null
    private var visibleItems: Int = 0

    private fun updateDays() {
        // n is the number of days the day wheel offers for the selected year and month.
        val n: Int = if (locale!!.language.equals("fa", ignoreCase = true)) {
            val value: Int = month
            // Persian calendar: leap years follow a 33-year cycle
            val isLeapYear: Boolean = year % 33.0f == 1.0f || year % 33.0f == 5.0f || year % 33.0f == 9.0f || year % 33.0f == 13.0f || year % 33.0f == 17.0f || year % 33.0f == 22.0f || year % 33.0f == 26.0f || year % 33.0f == 30.0f
            val today: CalendarFields = CalendarFields(curCalendar)
            when {
                // In the current Persian year and month, the wheel stops at today's day.
                year == today.getYear() && value == today.getMonth() -> today.getDay()
                // Persian months 1 to 6 have 31 days, 7 to 11 have 30, and month 12 has 30 in a
                // leap year and 29 otherwise.
                value < 7 -> 31
                value == 12 -> {
                    if (isLeapYear) 30 else 29
                }
                else -> 30
            }
        } else {
            val year2: Int = curCalendar.get(Calendar.YEAR)
            val month2: Int = curCalendar.get(Calendar.MONTH) + 1
            // The day is set to 1 before year and month, so that today being the 31st cannot roll
            // a month such as February into the next one; February 2023 gives 28.
            val numDays: Int = Calendar.getInstance().apply {
                set(Calendar.DAY_OF_MONTH, 1)
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, month - 1)
            }.getActualMaximum(Calendar.DAY_OF_MONTH)
            // The current month is limited to today's day
            if (year == year2 && month == month2) {
                curCalendar.get(Calendar.DAY_OF_MONTH)
            } else {
                numDays
            }
        }
        // A day beyond the new limit is clamped, for example day 31 with n 30 becomes 30 and the
        // wheel shows item 29.
        day = minOf(n, day)
        dayAdapter?.setRange(1, n)
        dayView.currentItem = day - 1
        dayAdapter?.notifyDataInvalidatedEvent()
    }

    private fun updateMonths() {
        // Latest selectable year and month, 1-based, taken from today.
        var year2: Int = curCalendar.get(Calendar.YEAR)
        var month2: Int = curCalendar.get(Calendar.MONTH) + 1
        if (locale!!.language.equals("fa", ignoreCase = true)) {
            val calendarFields: CalendarFields = CalendarFields(curCalendar)
            year2 = calendarFields.getYear()
            month2 = calendarFields.getMonth()
        }
        if (year2 != year) {
            // Any year other than the current one offers all 12 months.
            month2 = 12
        }
        // For example, with current month 5 and selected month 9 in the current year, month
        // becomes 5 and the wheel shows five items.
        month = minOf(month, month2)
        monthAdapter?.setItemsCount(month2)
        monthView.currentItem = month - 1
        monthAdapter?.notifyDataInvalidatedEvent()
    }

    private fun adjustWheelHeight(view: View, dialog: BirthdayPickerDialog) {
        // Gives the given view the measured height of the wheel container; it only works after
        // layout, which is why onCreate posts it.
        val wheelContainer: View = dialog.threeWheelView.findViewById(R.id.llWheelContainer)
        val layoutParams: android.view.ViewGroup.LayoutParams = view.getLayoutParams()
        layoutParams.height = wheelContainer.height
        view.requestLayout()
    }

    private fun onDialogDismissed(di: DialogInterface) {
        // Both cancel paths end here, so the callback hears onCancel once per cancel.
        callback?.onCancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.curCalendar = Calendar.getInstance(Locale.US)
        this.minYear = 1940
        val calendar: Calendar = Calendar.getInstance().apply {
            add(Calendar.YEAR, -25)
            set(Calendar.MONTH, 0)
            set(Calendar.DAY_OF_MONTH, 1)
        }
        // The default date is 1 January, 25 years before today.
        val defYear: Int = calendar.get(Calendar.YEAR)
        val defMonth: Int = calendar.get(Calendar.MONTH) + 1
        val defDay: Int = calendar.get(Calendar.DAY_OF_MONTH)
        val minAgeValue: Int = getIntFromRemoteConfigUseCase().getInt("minimumAge", minAge)
        // The newest selectable year leaves at least the minimum age, for example 2024 minus 16
        // gives 2008.
        var maxYear: Int = curCalendar.get(Calendar.YEAR) - minAgeValue
        // Saved state wins over arguments, and arguments win over the defaults.
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt("year", defYear)
            month = savedInstanceState.getInt("month", defMonth)
            day = savedInstanceState.getInt("day", defDay)
            // onSaveInstanceState does not store "visible", so a restored instance uses 9.
            visibleItems = savedInstanceState.getInt("visible", 9)
        } else if (arguments != null) {
            year = requireArguments().getInt("year", defYear)
            month = requireArguments().getInt("month", defMonth)
            day = requireArguments().getInt("day", defDay)
            visibleItems = requireArguments().getInt("visible", 9)
        } else {
            year = defYear
            month = defMonth
            day = defDay
            visibleItems = 9
        }
        locale = LanguageHandler.instance.currentLocale
        // Argument and default values are Gregorian, so they become Persian fields here; saved
        // values are already Persian. The year range becomes 1318 up to the current Persian year.
        if (locale!!.language.equals("fa", ignoreCase = true)) {
            if (savedInstanceState == null) {
                val calendar: GregorianCalendar = GregorianCalendar(year, month - 1, day)
                val calendarFields: CalendarFields = CalendarFields(calendar)
                year = calendarFields.getYear()
                month = calendarFields.getMonth()
                day = calendarFields.getDay()
            }
            minYear = 1318
            maxYear = CalendarFields(curCalendar).getYear()
        }
        val themedTheme: Context = ContextThemeWrapper(activity, R.style.PriravikDialogTheme)
        val inflater: View = LayoutInflater.from(themedTheme).inflate(R.layout.birthday_dialog, null as ViewGroup?)
        threeWheelView = inflater
        val foregroundGradient: View = threeWheelView.findViewById(R.id.foreground_gradient)
        // Runs later, once the view has been laid out and the container has a height.
        threeWheelView.post(Runnable {
            adjustWheelHeight(foregroundGradient, this)
        })
        yearAdapter = NumericWheelAdapter(minYear, maxYear, 1, requireContext())
        monthAdapter = ArrayWheelAdapter(requireContext(), resources.getStringArray(R.array.months_short), 12)
        dayAdapter = NumericWheelAdapter(1, 30, 5, requireContext())
        val firstId: Int
        val secondId: Int
        // For these languages the year wheel comes first, otherwise the day wheel does
        if (listOf("en", "ar", "mn", "zh").contains(LanguageHandler.instance.currentLocale!!.language)) {
            firstId = R.id.wheel1
            secondId = R.id.wheel3
        } else {
            firstId = R.id.wheel3
            secondId = R.id.wheel1
        }
        // The month wheel is always the middle one; year and day swap places by language.
        yearView = threeWheelView.findViewById(firstId)
        yearView.setVisibleItems(visibleItems)
        yearView.setViewAdapter(yearAdapter)
        yearView.addScrollingListener(yearScrollListener)
        monthView = threeWheelView.findViewById(R.id.wheel2)
        monthView.setVisibleItems(visibleItems)
        monthView.setViewAdapter(monthAdapter)
        monthView.addScrollingListener(monthScrollListener)
        dayView = threeWheelView.findViewById(secondId)
        dayView.setVisibleItems(visibleItems)
        dayView.setViewAdapter(dayAdapter)
        dayView.addScrollingListener(dayScrollListener)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The wheel index is counted from minYear, so 1999 with minYear 1940 selects item 59.
        yearView.setCurrentItem(year - minYear)
        // Months go first, because updateDays reads the clamped month.
        updateMonths()
        updateDays()
        val dialog: AlertDialog = AlertDialog.Builder(requireActivity(), R.style.PriravikDialogTheme)
            .setView(threeWheelView)
            .setCancelable(true)
            .setOnCancelListener { di -> onDialogDismissed(di) }
            .setTitle(R.string.date_birth)
            .create()
        // Buttons from the inflated layout are used; each one dismisses the dialog and reports to
        // the callback.
        AlertDialogs.configureButtons(dialog, threeWheelView.findViewById(R.id.llDialogButtons), getString(R.string.Ok), getString(R.string.Cancel), null, object : DialogButtonListener {
            override fun onNegativeClick(dialog: DialogInterface?) {
                callback?.let { it.onCancel() }
                dialog?.dismiss()
            }

            override fun onPositiveClick(dialog: DialogInterface?) {
                dialog?.dismiss()
                if (locale!!.language.equals("fa", ignoreCase = true)) {
                    // The Persian year, month and day are converted, so the callback always
                    // receives Gregorian values with a 1-based month.
                    val calendarFields: CalendarFields = CalendarFields(year, month, day)
                    val calendar: Calendar = calendarFields.toGregorian()
                    year = calendar.get(Calendar.YEAR)
                    month = calendar.get(Calendar.MONTH) + 1
                    day = calendar.get(Calendar.DAY_OF_MONTH)
                }
                callback?.let { it.onDateSet(year, month, day) }
            }

            override fun onNeutralClick(dialog: DialogInterface?) {
                // Neutral behaves like Cancel.
                callback?.let { it.onCancel() }
                dialog?.dismiss()
            }
        })
        return dialog
    }

    /**
     * onDismiss follows every close, so a cancelled dialog reports both onCancel and
     * onDismiss.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        callback?.let { it.onDismiss() }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onDialogDismissed(dialog)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These values are in the calendar shown, so for "fa" they are Persian, which is why
        // onCreate skips converting them.
        outState.putInt("year", year)
        outState.putInt("month", month)
        outState.putInt("day", day)
    }

    /**
     * Listener for the result; it is not stored in the bundle, so a recreated fragment starts with
     * null until it is set again.
     */
    public var callback: DatePickerCallback? = null

}
