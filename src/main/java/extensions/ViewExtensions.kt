package extensions

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

fun View.show() { visibility = View.VISIBLE }

fun View.hide() { visibility = View.GONE }

fun View.makeVisible() { visibility = View.VISIBLE }

fun View.makeGone() { visibility = View.GONE }

fun View.makeInvisible() { visibility = View.INVISIBLE }

fun View.visible() { visibility = View.VISIBLE }

fun View.gone() { visibility = View.GONE }

fun View.invisible() { visibility = View.INVISIBLE }

@JvmOverloads
fun View.setVisible(visible: Boolean, hiddenState: Int = View.GONE) { visibility = if (visible) View.VISIBLE else hiddenState }

fun View.isDisplayed(): Boolean = visibility == View.VISIBLE

fun makeVisible(vararg views: View) = views.forEach { it.makeVisible() }

fun makeGone(vararg views: View) = views.forEach { it.makeGone() }

fun makeInvisible(vararg views: View) = views.forEach { it.makeInvisible() }

@JvmName("isViewDisplayed")
fun isDisplayed(view: View): Boolean = view.isDisplayed()

/** Fades the view in or out; the end state is VISIBLE or GONE. */
fun animateVisibility(view: View?, visible: Boolean) {
    view?.animateVisibility(visible)
}

fun View.animateVisibility(visible: Boolean, duration: Long = 200L) {
    // Cancelled first: a fade-out asked for just before, not started yet, would hide the view
    // after a show that found it still displayed.
    animate().cancel()
    if (visible == isDisplayed() && alpha == 1f) return
    if (visible) {
        alpha = 0f
        show()
        animate().alpha(1f).setDuration(duration).start()
    } else {
        animate().alpha(0f).setDuration(duration).withEndAction { hide(); alpha = 1f }.start()
    }
}

fun View.setBottomPadding(bottom: Int) = setPadding(paddingLeft, paddingTop, paddingRight, bottom)

@JvmName("dpToPxOf")
fun dpToPx(context: Context, dp: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

fun Context.dpToPx(dp: Int): Int = dpToPx(this, dp)

fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(windowToken, 0)
}

fun Activity.hideKeyboard() { (currentFocus ?: window?.decorView)?.hideKeyboard() }

fun Fragment.hideKeyboard() { view?.hideKeyboard() ?: activity?.hideKeyboard() }

fun View.isVisible(): Boolean = visibility == View.VISIBLE

fun View.showIf(condition: Boolean, hiddenVisibility: Int = View.GONE) {
    visibility = if (condition) View.VISIBLE else hiddenVisibility
}

private fun View.updateMargins(top: Int? = null, end: Int? = null) {
    val params = layoutParams as? android.view.ViewGroup.MarginLayoutParams ?: return
    top?.let { params.topMargin = it }
    end?.let { params.marginEnd = it }
    layoutParams = params
}

fun View.setTopMargin(top: Int) = updateMargins(top = top)

fun View.setMarginTop(top: Int) = updateMargins(top = top)

fun View.setMarginEnd(end: Int) = updateMargins(end = end)

fun View.setPaddingBottom(bottom: Int) = setBottomPadding(bottom)

fun View.showKeyboard() {
    requestFocus()
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

@JvmName("showKeyboardOf")
fun showKeyboard(view: View?) {
    view?.showKeyboard()
}

@JvmName("hideKeyboardOf")
fun hideKeyboard(view: View?) {
    view?.hideKeyboard()
}

/**
 * Runs [action] when a finger lifts off the view. Unlike a click listener it also fires on the
 * tap that focuses a text field; the touch still goes on to the view.
 */
@android.annotation.SuppressLint("ClickableViewAccessibility")
fun View.setOnTapListener(action: (View) -> Unit) {
    setOnTouchListener { v, event ->
        if (event.action == android.view.MotionEvent.ACTION_UP) action(v)
        false
    }
}

/** The helpers in object form, as the main screen calls them. */
object ViewExtensions {
    fun showView(view: View) = view.show()

    fun hideView(view: View) = view.hide()

    fun fade(view: View, visible: Boolean) = view.animateVisibility(visible)

    /** Puts the status bar inset on the view's top padding. */
    fun applyTopInset(view: View, inset: Int) {
        view.setPadding(view.paddingLeft, inset, view.paddingRight, view.paddingBottom)
    }
}

/** The activity this view is shown in, looked up through its context wrappers. */
fun View.findActivity(): androidx.fragment.app.FragmentActivity? {
    var ctx: Context? = context
    while (ctx is android.content.ContextWrapper) {
        if (ctx is androidx.fragment.app.FragmentActivity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

fun View.findFragmentActivity(): androidx.fragment.app.FragmentActivity? = findActivity()
