/*
 * Maps each placeholder kind to its bundled drawable resource. Callers pick a kind such as
 * Type.Point.Default, and each of the four getters returns the same resource id for it.
 */
package images

import androidx.annotation.DrawableRes
import com.priravik.base.R

/** The bundled pictures shown where a screen has no picture from the server. */
object ImagePlaceholders {

    /**
     * Only the innermost Default objects are Types; the objects around them just group them by
     * screen area.
     */
    sealed class Type(@DrawableRes val res: Int) {
        object Point {
            object Default : Type(R.drawable.placeholder_point)
        }

        object Flag {
            object Default : Type(R.drawable.placeholder_flag)
        }

        object Trips {
            object Default : Type(R.drawable.placeholder_trips)
        }

        object Screen {
            object Empty {
                object Default : Type(R.drawable.placeholder_empty)
            }
        }
    }

    @DrawableRes
    fun getResource(type: Type): Int = type.res

    @DrawableRes
    fun getImage(type: Type): Int = type.res

    @DrawableRes
    fun getIconRes(type: Type): Int = type.res

    @DrawableRes
    fun placeholderRes(type: Type): Int = type.res
}
