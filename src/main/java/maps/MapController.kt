package maps

/** What a map screen holds while its map is set up; released when the screen goes. */
interface MapController {
    fun release()
}
