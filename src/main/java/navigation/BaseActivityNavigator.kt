package navigation

/** A screen whose toolbar the hosted content can lift as it scrolls. */
interface BaseActivityNavigator {
    fun getToolbarHeight(): Int

    /** 0 lies flat, 1 is fully raised. */
    fun setToolbarElevation(elevation: Float)
}
