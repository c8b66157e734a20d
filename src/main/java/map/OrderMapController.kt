package map

/** What the order panel controls on the map under it. */
interface OrderMapController {
    /** The current zoom, or null before the map exists. */
    fun getZoom(): Float?

    /** The part of the map not covered by the panel, in pixels from the top left. */
    fun setViewport(width: Int, height: Int)

    /** While the panel is shown the map keeps the focus inside the viewport. */
    fun setPanelShown(shown: Boolean)
}
