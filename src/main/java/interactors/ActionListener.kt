package interactors

import com.priravik.priravik.api.ActionType

/** Told when a server call finished, with its HTTP code (null when no reply came). */
interface ActionListener {
    fun onActionCompleted(action: ActionType, code: Int?)
}
