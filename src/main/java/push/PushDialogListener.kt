package push

/** A screen that can show an arriving push as an in-app dialog. */
interface PushDialogListener {
    fun showPushDialog(type: PushType)
}
