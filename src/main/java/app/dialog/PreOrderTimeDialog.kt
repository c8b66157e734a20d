/*
 * Shows a dialog where the user picks a pre-order day, hour and minute (in 5-minute steps) on
 * three wheels, or chooses "now". onCreate inflates the view, reads every option from the fragment
 * arguments, computes the earliest allowed time, builds the three adapters and positions the
 * wheels. onCreateDialog then wraps that prepared view in an AlertDialog whose buttons report
 * through TimeSelectListener. Wheel change listeners narrow the hour and minute ranges while the
 * first day is selected and delay a spoken accessibility summary of the current choice. The
 * arguments bundle also serves as saved state: onSaveInstanceState copies it out and onCreate
 * copies it back.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.analytics.Analytics
import app.ext.ViewUtils
import app.notification.AlertDialogs
import app.notification.DialogButtonListener
import app.notification.LanguageHandler
import app.notification.UiUtils
import app.ui.adapters.DayWheelAdapter
import app.ui.adapters.HourWheelAdapter
import app.ui.adapters.MinuteWheelAdapter
import com.priravik.base.R
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kankan.wheel.widget.OnWheelChangedListener
import kankan.wheel.widget.WheelView

class PreOrderTimeDialog : BaseDialogFragment() {

    /**
     * Callback for the result; onTimeSelected gets the day adapter's start calendar plus either
     * the picked instant or null when "now" is chosen.
     */
    interface TimeSelectListener {
        fun onTimeSelected(start: Calendar, time: Date?)

        fun onSelectionCancelled()
    }

    /**
     * Kept only in this field and never written to the arguments, so it is not part of the saved
     * state.
     */
    private var listener: TimeSelectListener? = null

    private var contentView: View? = null
    private var dayWheel: WheelView? = null
    private var hourWheel: WheelView? = null
    private var minuteWheel: WheelView? = null

    private var minuteAdapter: MinuteWheelAdapter? = null
    private var hourAdapter: HourWheelAdapter? = null
    private var dayAdapter: DayWheelAdapter? = null

    /**
     * Posted with a delay by scheduleAnnounce and onStart, and removed again in onDismiss.
     */
    private val announceRunnable = Runnable { announceTime() }

    /**
     * Held in fields so the same instances are registered on the wheels in onCreate.
     */
    private val dayChangedListener = OnWheelChangedListener { wheel, oldValue, newValue ->
        this@PreOrderTimeDialog.onDayWheelChanged(wheel, oldValue, newValue)
    }

    private val hourChangedListener = OnWheelChangedListener { wheel, oldValue, newValue ->
        this@PreOrderTimeDialog.onHourWheelChanged(wheel, oldValue, newValue)
    }

    /**
     * Reads the display text of each wheel's current item from its adapter, falling back to index
     * 0 when a wheel is missing, and speaks it as "day hour:minute".
     */
    private fun announceTime() {
        contentView?.let { view ->
            val day = dayAdapter?.getItemText(dayWheel?.currentItem ?: 0)
            val hour = hourAdapter?.getItemText(hourWheel?.currentItem ?: 0)
            val minute = minuteAdapter?.getItemText(minuteWheel?.currentItem ?: 0)
            view.announceForAccessibility("$day $hour:$minute")
        }
    }

    /**
     * Debounces announcements: every wheel change cancels the pending runnable and re-posts it, so
     * a fast scroll is spoken once, one second after the last change.
     */
    private fun scheduleAnnounce(wheel: WheelView?, oldValue: Int, newValue: Int) {
        contentView?.let {
            it.removeCallbacks(announceRunnable)
            it.postDelayed(announceRunnable, 1000L)
        }
    }

    // match the foreground gradient's height to the wheel container
    private fun adjustForegroundHeight(foreground: View?) {
        // Runs from a posted runnable in onCreate, after the wheel container has a measured
        // height; a missing container gives height 0.
        if (foreground != null) {
            val lp = foreground.layoutParams
            val wheelContainer = contentView?.findViewById<View>(R.id.flWheelContainer)
            val height = wheelContainer?.height ?: 0
            lp.height = height
            foreground.requestLayout()
        }
    }

    /**
     * Day index 0 is the day of the earliest allowed time, so hours and minutes start from the
     * adapter's start calendar; any later day allows the full 0..23 hours and 0..55 minutes.
     */
    private fun onDayWheelChanged(wheel: WheelView?, oldValue: Int, newValue: Int) {
        if (newValue == 0) {
            // now order
            val date = dayAdapter?.getStartCalendar()
            if (date != null) {
                hourAdapter?.setRangeFrom(date, 23)
                minuteAdapter?.setRangeFrom(date, 55)
            }
        } else {
            // any other day: full range
            hourAdapter?.setRange(0, 23)
            minuteAdapter?.setRange(0, 55)
        }

        // Both wheels go back to index 0 so the old position cannot point past the end of a
        // shorter range.
        hourWheel?.currentItem = 0
        minuteWheel?.currentItem = 0

        // The adapters must be invalidated after setRange/setRangeFrom so the wheels redraw with
        // the new items.
        hourAdapter?.notifyDataInvalidatedEvent()
        minuteAdapter?.notifyDataInvalidatedEvent()
    }

    /**
     * While the first day is selected, hour index 0 is the earliest hour and keeps minutes from
     * the start calendar; any other hour gets all twelve 5-minute steps. On other days the minute
     * range is left as it is, but the minute wheel is still reset.
     */
    private fun onHourWheelChanged(wheel: WheelView?, oldValue: Int, newValue: Int) {
        // Update the minute list only in "Now" day is selected
        // Because otherwise we suppose minute list is ok for selection
        if (dayWheel?.currentItem == 0) {
            // order for the first day (now)
            if (newValue != 0) {
                // this is range for an arbitrary hour
                minuteAdapter?.setRange(0, 55)
            } else {
                // this is range for the current hour
                val minimalDate = dayAdapter?.getStartCalendar()
                if (minimalDate != null) {
                    minuteAdapter?.setRangeFrom(minimalDate, 55)
                }
            }
        }

        minuteWheel?.currentItem = 0

        minuteAdapter?.notifyDataInvalidatedEvent()
    }

    fun setListener(listener: TimeSelectListener?) {
        this.listener = listener
    }

    /**
     * Cancelling by back press or outside touch reports the same cancellation as the negative
     * button.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onSelectionCancelled()
    }

    /**
     * The view is built here rather than in onCreateView because onCreateDialog, which runs after
     * onCreate, hands contentView to the AlertDialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Copies back what onSaveInstanceState stored; if the fragment has no arguments
            // nothing is restored.
            arguments?.putAll(savedInstanceState) // restore saved state into fragment args
        }

        isCancelable = arguments?.getBoolean(EXTRA_CANCELABLE) ?: true

        val context = ContextThemeWrapper(requireActivity(), R.style.PriravikDialogTheme)
        val inflater = LayoutInflater.from(context)
        contentView = inflater.inflate(R.layout.three_wheel_dialog, null)

        // A single announce listener shared by all three wheels, registered next to each wheel's
        // own range listener.
        val listener = OnWheelChangedListener { wheel, oldValue, newValue ->
            this@PreOrderTimeDialog.scheduleAnnounce(wheel, oldValue, newValue)
        }

        // In Arabic the layout is mirrored and the hour and minute wheels swap ids: hour uses
        // wheel3 and minute uses wheel2.
        val isArabic = LanguageHandler.getInstance().currentLocale?.language == "ar"
        if (isArabic) {
            contentView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        dayWheel = contentView?.findViewById(R.id.wheel1)
        if (dayWheel != null) {
            dayWheel!!.visibleItems = 9
            dayWheel!!.setDisableRightBorder(true)
            dayWheel!!.addChangingListener(dayChangedListener)
            dayWheel!!.addChangingListener(listener)
        }

        hourWheel = contentView?.findViewById(if (isArabic) R.id.wheel3 else R.id.wheel2)
        if (hourWheel != null) {
            hourWheel!!.visibleItems = 9
            hourWheel!!.setDisableRightBorder(true)
            hourWheel!!.addChangingListener(hourChangedListener)
            hourWheel!!.addChangingListener(listener)
        }

        minuteWheel = contentView?.findViewById(if (isArabic) R.id.wheel2 else R.id.wheel3)
        if (minuteWheel != null) {
            minuteWheel!!.visibleItems = 9
            minuteWheel!!.addChangingListener(listener)
        }

        val foreground = contentView?.findViewById<View>(R.id.foreground_gradient)
        contentView?.post { adjustForegroundHeight(foreground) }

        // initialize defaults
        val timeZone = arguments?.getString(EXTRA_TIMEZONE)?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()
        // When the target zone differs from the device zone, the subtitle names the city and the
        // earliest time is computed in the target zone.
        val tzCurrent = TimeZone.getDefault()
        val minimalDate = if (tzCurrent != timeZone) {
            val timeZoneText = contentView?.findViewById<TextView>(R.id.time_subtitle)
            timeZoneText?.text = getString(R.string.time_zone_text, arguments?.getString(EXTRA_CITY_NAME))
            timeZoneText?.visibility = View.VISIBLE
            Calendar.getInstance(timeZone, Locale.US)
        } else {
            Calendar.getInstance(Locale.US)
        }
        /**
         * Date from
         */
        val minPreOrderTime = arguments?.getInt(EXTRA_MIN_PRE_ORDER_TIME)?.takeIf { it > 0 } ?: 10
        // One extra minute is added, then 5 more if the minute is not a multiple of 5. Example:
        // 12:03 with the default 10 gives 12:14; 14 % 5 is 4, so the result is 12:19. A time like
        // 12:20 would be left unchanged.
        minimalDate.add(Calendar.MINUTE, minPreOrderTime + 1)
        val curMinOffset = minimalDate.get(Calendar.MINUTE) % 5

        if (curMinOffset > 0) {
            minimalDate.add(Calendar.MINUTE, 5)
        }
        /**
         * Selected date
         */
        val arExtra = arguments?.getSerializable(EXTRA_DATE)
        // Anything stored under EXTRA_DATE that is not a Date becomes null and is ignored.
        val initialDate = arExtra as? Date
        /**
         * Max delta date
         */
        val maxDays = arguments?.getInt(EXTRA_MAX_DATE)?.takeIf { it > 0 } ?: 6
        /**
         * Show day of week
         */
        val isShowDayOfWeek = arguments?.getBoolean(EXTRA_SHOW_DAY_OF_WEEK, false) ?: false
        val isShowFullMonthName = arguments?.getBoolean(EXTRA_SHOW_FULL_MONTH_NAME, false) ?: false

        dayAdapter = DayWheelAdapter(context, minimalDate, maxDays, isShowDayOfWeek, isShowFullMonthName)
        // Initial ranges match day index 0: hours from the earliest hour to 23, minutes from the
        // earliest minute to 55 in steps of 5.
        hourAdapter = HourWheelAdapter(context, minimalDate[Calendar.HOUR_OF_DAY], 23)       // HOUR_OF_DAY is 24-hour format
        minuteAdapter = MinuteWheelAdapter(context, minimalDate[Calendar.MINUTE], 55, 5)

        dayWheel?.let { wheel ->
            dayAdapter?.attachTo(wheel)
            wheel.setViewAdapter(dayAdapter)
        }
        hourWheel?.setViewAdapter(hourAdapter)
        minuteWheel?.setViewAdapter(minuteAdapter)

        // A preset date is honoured only if it is after the earliest allowed time; otherwise every
        // wheel starts at index 0. The day is set before hour and minute, and hour before minute,
        // because a change on the earlier wheel resets the later ones through its listener.
        if (initialDate != null && initialDate > minimalDate.time) {
            val cnvCal = Calendar.getInstance(timeZone, Locale.US)
            cnvCal.time = initialDate
            val daysBetween = UiUtils.daysBetween(minimalDate, cnvCal)
            val initialHour = cnvCal[Calendar.HOUR_OF_DAY]
            val minimalHour = minimalDate[Calendar.HOUR_OF_DAY]

            dayWheel?.currentItem = daysBetween
            if (daysBetween == 0) {
                // The hour range starts at the earliest hour, so the index is an offset. Example:
                // earliest 12:19 and preset 14:40 on the same day give hour index 2, then the full
                // minute range with minute index 40 / 5 = 8.
                hourWheel?.currentItem = initialHour - minimalHour
                if (initialHour == minimalHour) {
                    // similar to onHourWheelChanged
                    minuteWheel?.let { wheel ->
                        val minSetFrom = cnvCal[Calendar.MINUTE] / 5
                        // The code treats minValue as a count of 5-minute steps, so the index is
                        // the preset's step minus the first available step.
                        val minStartFrom = minuteAdapter?.minValue ?: 0
                        val posMinute = minSetFrom - minStartFrom
                        wheel.currentItem = posMinute
                    }
                } else {
                    // similar to onDayWheelChanged
                    minuteAdapter?.setRange(0, 55)
                    val posMinute = cnvCal[Calendar.MINUTE] / 5
                    minuteWheel?.currentItem = posMinute
                }
            } else {
                // default values for day wheel
                hourAdapter?.setRange(0, 23)
                minuteAdapter?.setRange(0, 55)
                hourWheel?.currentItem = cnvCal[Calendar.HOUR_OF_DAY]
                minuteWheel?.currentItem = cnvCal[Calendar.MINUTE] / 5
            }
        } else {
            hourWheel?.currentItem = 0
            minuteWheel?.currentItem = 0
            dayWheel?.currentItem = 0     //  0 means "current day"
        }

        // One final invalidation after all ranges and positions are set.
        hourAdapter?.notifyDataInvalidatedEvent()
        minuteAdapter?.notifyDataInvalidatedEvent()
        dayAdapter?.notifyDataInvalidatedEvent()

        // Hidden days are made invisible and given zero width so they take no space; otherwise the
        // width is restored to WRAP_CONTENT.
        val hideDays = arguments?.getBoolean(EXTRA_HIDE_DAYS) == true
        if (hideDays) {
            ViewUtils.makeInvisible(dayWheel)
            dayWheel?.layoutParams?.width = 0
            dayWheel?.requestLayout()
        } else {
            dayWheel?.layoutParams?.width = ViewGroup.LayoutParams.WRAP_CONTENT
            dayWheel?.requestLayout()
            ViewUtils.show(dayWheel)
        }

        // Hiding the time also hides the text view and the time-zone subtitle; showing it makes
        // the subtitle visible too.
        val hideTime = arguments?.getBoolean(EXTRA_HIDE_TIME) == true
        if (hideTime) {
            hourWheel?.let { ViewUtils.makeGone(it) }
            ViewUtils.makeGone(contentView?.findViewById(R.id.text))
            minuteWheel?.let { ViewUtils.makeGone(it) }
            ViewUtils.makeGone(contentView?.findViewById(R.id.time_subtitle))
        } else {
            hourWheel?.let { ViewUtils.show(it) }
            ViewUtils.show(contentView?.findViewById(R.id.text))
            minuteWheel?.let { ViewUtils.show(it) }
            ViewUtils.show(contentView?.findViewById(R.id.time_subtitle))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The title falls back to the advanceOrder string when the argument is null or empty.
        val mBuilder = AlertDialog.Builder(requireActivity(), R.style.PriravikDialogTheme)

        val title = arguments?.getString(EXTRA_TITLE)
        val dialog = mBuilder.setView(contentView)
            .setView(contentView)
            .setTitle(if (title.isNullOrEmpty()) getString(R.string.advanceOrder) else title)
            .create()

        // Buttons are placed in the layout's own container: OK is positive, Cancel is negative,
        // and the "now" label, overridable by argument, is neutral.
        AlertDialogs.configureButtons(
            dialog,
            contentView?.findViewById<ViewGroup>(R.id.llDialogButtons),
            getString(R.string.Ok),
            getString(R.string.Cancel),
            arguments?.getString(EXTRA_NOW_BTN_TITLE) ?: getString(R.string.orderTimeNow),
            object : DialogButtonListener {
                override fun onPositiveClicked(dialog: DialogInterface?) {
                    dialog?.dismiss()

                    // The day offset is added and the hour and minute are set from range start
                    // plus index; minutes are counted in steps of 5. Example: hour minValue 12 at
                    // index 2 gives 14; minute minValue 3 at index 5 gives (3 + 5) * 5 = 40.
                    // Seconds and milliseconds of the start calendar are left as they are.
                    val start = dayAdapter?.getStartCalendar()
                    if (start != null) {
                        val day = dayWheel?.currentItem ?: 0
                        val hour = (hourAdapter?.minValue ?: 0) + (hourWheel?.currentItem ?: 0)
                        val minute = ((minuteAdapter?.minValue ?: 0) + (minuteWheel?.currentItem ?: 0)) * 5

                        // Calendar.add on DAY_OF_YEAR rolls over into the next month or year as
                        // needed.
                        start.add(Calendar.DAY_OF_YEAR, day)
                        start.set(Calendar.HOUR_OF_DAY, hour)
                        start.set(Calendar.MINUTE, minute)

                        val startCalendar = dayAdapter?.getStartCalendar()
                        if (startCalendar != null) {
                            listener?.onTimeSelected(startCalendar, start.time)
                        }
                    }
                }

                override fun onNegativeClicked(dialog: DialogInterface?) {
                    dialog?.dismiss()
                    listener?.onSelectionCancelled()
                }

                // "Now" reports the start calendar with a null time.
                override fun onNeutralClicked(dialog: DialogInterface?) {
                    dialog?.dismiss()
                    val start = dayAdapter?.getStartCalendar()
                    if (start != null) {
                        listener?.onTimeSelected(start, null)
                    }
                }
            }
        )

        Analytics.logDialog(dialog)

        return dialog
    }

    /**
     * Drops a pending announcement so it cannot speak after the dialog is gone.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        contentView?.removeCallbacks(announceRunnable)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with the putAll in onCreate, which copies this bundle back into the arguments on
        // recreation.
        arguments?.let { outState.putAll(it) } // save modifications to the fragment arguments
    }

    override fun onStart() {
        super.onStart()
        contentView?.removeCallbacks(announceRunnable)
        // The first announcement comes two seconds after the dialog starts.
        contentView?.postDelayed(announceRunnable, 2000L)
    }

    companion object {

        private const val EXTRA_CANCELABLE = "extraCancelable"
        private const val EXTRA_DATE = "extraDate"
        private const val EXTRA_TITLE = "extraTitle"
        private const val EXTRA_TIMEZONE = "extraTimeZone"
        private const val EXTRA_CITY_NAME = "extraCityName"
        private const val EXTRA_MIN_PRE_ORDER_TIME = "extraMinPreOrderTime"
        private const val EXTRA_MAX_DATE = "extraMaxDays"
        private const val EXTRA_HIDE_DAYS = "extraHideDays"
        private const val EXTRA_HIDE_TIME = "extraHideTime"
        private const val EXTRA_NOW_BTN_TITLE = "extraNowButtonText"

        private const val EXTRA_SHOW_DAY_OF_WEEK = "extraShowDayOfWeek"
        private const val EXTRA_SHOW_FULL_MONTH_NAME = "extraShowFullMonthName"

        /**
         * Builds the arguments bundle that onCreate reads. minPreOrderTime and maxDays are stored
         * only when non-null, so leaving them out triggers the defaults of 10 minutes and 6 days.
         */
        fun newInstance(
            listener: TimeSelectListener?, title: String?, date: Date?,
            isCancelable: Boolean, timeZone: String?, cityName: String?, minPreOrderTime: Int?,
            maxDays: Int? = null, hideDays: Boolean = false, hideTime: Boolean = false,
            nowButtonTitle: String? = null, showDayOfWeek: Boolean? = null, showFullMonthName: Boolean? = null
        ): PreOrderTimeDialog {

            val args = Bundle()

            args.putSerializable(EXTRA_TITLE, title)
            args.putSerializable(EXTRA_DATE, date)
            args.putBoolean(EXTRA_CANCELABLE, isCancelable)
            args.putString(EXTRA_TIMEZONE, timeZone)
            args.putString(EXTRA_CITY_NAME, cityName)
            if (minPreOrderTime != null)
                args.putInt(EXTRA_MIN_PRE_ORDER_TIME, minPreOrderTime)
            if (maxDays != null)
                args.putInt(EXTRA_MAX_DATE, maxDays)
            args.putBoolean(EXTRA_HIDE_DAYS, hideDays)
            args.putBoolean(EXTRA_HIDE_TIME, hideTime)
            args.putString(EXTRA_NOW_BTN_TITLE, nowButtonTitle)

            args.putBoolean(EXTRA_SHOW_DAY_OF_WEEK, showDayOfWeek ?: false)
            args.putBoolean(EXTRA_SHOW_FULL_MONTH_NAME, showFullMonthName ?: false)

            val dialog = PreOrderTimeDialog()
            // The listener goes straight onto the instance, not into the bundle.
            dialog.setListener(listener)
            dialog.arguments = args
            return dialog
        }
    }
}
