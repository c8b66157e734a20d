package links

import android.content.Context
import android.view.accessibility.AccessibilityManager

object LinkMovementHelper {

    /**
     * Links in text are made tappable unless touch exploration (a screen reader) is on, where a
     * link movement method would take over the focus navigation of the text.
     */
    fun shouldEnableMovement(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        return manager?.isTouchExplorationEnabled != true
    }
}
