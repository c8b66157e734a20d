package callback

/** Answers of the birthday picker; the month is 1-based. */
interface DatePickerCallback {
    fun onDateSet(selectedYear: Int, selectedMonth: Int, selectedDay: Int)

    fun onCancel() {}

    fun onDismiss() {}
}
