package ui

import android.widget.TextView
import app.model.ScreenText

/** Shows a [ScreenText]; an empty or missing one clears the view. */
fun TextView.setText(text: ScreenText?) {
    this.text = when (text) {
        is ScreenText.LazyText -> text.text(context)
        is ScreenText.ResourceText -> text.text(context)
        is ScreenText.ContextText -> text.text(context)
        else -> null
    }
}
