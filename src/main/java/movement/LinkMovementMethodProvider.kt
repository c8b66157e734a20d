/*
 * Gives the platform's shared LinkMovementMethod, which makes links in text clickable.
 */
package movement

import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod

object LinkMovementMethodProvider {
    fun get(): MovementMethod = LinkMovementMethod.getInstance()
}
