package watchers

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher

/**
 * Reports the text [delayMillis] after the user stopped typing; each keystroke restarts the wait.
 * The report runs on [handler]'s thread (the main thread when null).
 */
class DebouncedTextWatcher(
    private val delayMillis: Long,
    handler: Handler?,
    private val onTextChanged: (String?) -> Unit
) : TextWatcher {

    private val handler = handler ?: Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        pending?.let { handler.removeCallbacks(it) }
        val text = s?.toString()
        pending = Runnable { onTextChanged(text) }.also { handler.postDelayed(it, delayMillis) }
    }
}
