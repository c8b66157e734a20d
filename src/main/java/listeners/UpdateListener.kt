package listeners

/** Told when shared data it shows (pictures, settings) has been updated. */
fun interface UpdateListener {
    fun onUpdate()
}
