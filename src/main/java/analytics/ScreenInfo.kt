package analytics

/** اطلاعات صفحه به‌صورت ساده. */
data class ScreenInfo(val name: String)
