package extensions

import android.content.Context
import androidx.appcompat.app.ActionBar
import com.priravik.base.R

/** Shows the app's back arrow as the action bar's home (up) indicator. */
fun ActionBar.applyHomeIndicator(context: Context) {
    setHomeAsUpIndicator(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_back))
}
