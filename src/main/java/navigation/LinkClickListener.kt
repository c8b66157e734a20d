package navigation

/** A screen that opens the links it is shown; [onLinkClicked] gets the link's URL. */
interface LinkClickListener {
    fun onLinkClicked(url: String?) {}
}
