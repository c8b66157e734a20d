package themes

import android.content.Context
import utils.getColorFromAttr as colorFromAttr

/** The colour the context's theme gives [attr] (black when the theme does not set it). */
fun getColorFromAttr(context: Context, attr: Int): Int = context.colorFromAttr(attr)
