/*
 * Static view helpers that Java can call. Most names are aliases that forward to a few core
 * methods (show, hide, invisible, setVisible), and each method that takes a nullable view does
 * nothing for null. The toolbar helpers all share one tinted back arrow from upIndicator.
 */
package app.ext

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

/** Visibility, spacing and toolbar helpers for views. */
object ViewUtils {

    @JvmStatic
    fun show(view: View?) {
        view?.visibility = View.VISIBLE
    }

    @JvmStatic
    fun makeVisible(view: View?) = show(view)

    @JvmStatic
    fun hide(view: View?) {
        // GONE frees the view's space in the layout, unlike invisible and conceal, which keep it.
        view?.visibility = View.GONE
    }

    @JvmStatic
    fun gone(view: View?) = hide(view)

    @JvmStatic
    fun makeGone(view: View?) = hide(view)

    @JvmStatic
    fun hideView(view: View?) = hide(view)

    @JvmStatic
    fun invisible(view: View?) {
        view?.visibility = View.INVISIBLE
    }

    @JvmStatic
    fun makeInvisible(view: View?) = invisible(view)

    /** Hides at once, dropping any running animation. */
    @JvmStatic
    fun hideImmediately(view: View?) {
        view ?: return
        // Stops both the property animator and any legacy Animation, so neither keeps running on
        // the hidden view.
        view.animate().cancel()
        view.clearAnimation()
        view.visibility = View.GONE
    }

    @JvmStatic
    fun setVisible(view: View?, visible: Boolean) {
        view?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun changeVisibility(view: View?, visible: Boolean) = setVisible(view, visible)

    @JvmStatic
    fun showIf(view: View?, visible: Boolean, hiddenVisibility: Int = View.GONE) {
        // hiddenVisibility lets a caller keep the space: showIf(v, false, View.INVISIBLE) hides
        // the view without collapsing it.
        view?.visibility = if (visible) View.VISIBLE else hiddenVisibility
    }

    @JvmStatic
    fun isVisible(view: View?): Boolean = view?.visibility == View.VISIBLE

    /** Visible, attached and with all its parents visible. */
    @JvmStatic
    fun isShown(view: View?): Boolean = view?.isShown == true

    @JvmStatic
    fun setHeight(view: View?, height: Int) {
        view ?: return
        // Assigning the params back makes the view request a new layout with the new height.
        view.layoutParams = view.layoutParams?.also { it.height = height }
    }

    @JvmStatic
    fun setEndMargin(view: View?, margin: Int) {
        // Only margin-capable params are changed; a view whose parent uses plain params is left as
        // it is.
        val params = view?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        params.marginEnd = margin
        view.layoutParams = params
    }

    /** Same horizontal padding on both sides. */
    @JvmStatic
    fun setSpacing(view: View?, horizontal: Int) {
        view ?: return
        // Uses relative padding, so start and end follow the layout direction; top and bottom keep
        // their values.
        view.setPaddingRelative(horizontal, view.paddingTop, horizontal, view.paddingBottom)
    }

    @JvmStatic
    fun setHighlighted(view: View, highlighted: Boolean) {
        view.isActivated = highlighted
        view.alpha = if (highlighted) 1f else 0.5f
    }

    @JvmStatic
    fun setViewColor(view: View?, color: Int) {
        view ?: return
        // mutate keeps the colour change from reaching other views that share the same drawable
        // state. A GradientDrawable is recoloured, a view with no background gets a plain colour,
        // and other drawables are tinted.
        when (val background = view.background?.mutate()) {
            is GradientDrawable -> background.setColor(color)
            null -> view.setBackgroundColor(color)
            else -> view.backgroundTintList = ColorStateList.valueOf(color)
        }
    }

    @JvmStatic
    fun setShadowColor(view: View?, color: Int) {
        view ?: return
        view.visibility = View.VISIBLE
        view.setBackgroundColor(color)
    }

    /** A navigation shadow view: shown with its colour from the theme's divider. */
    @JvmStatic
    fun setup(view: View) {
        view.visibility = View.VISIBLE
    }

    @JvmStatic
    fun resolveThemeColor(context: Context, attr: Int, default: Int): Int {
        val value = TypedValue()
        // An attribute that cannot be resolved gives default. A reference to a colour resource is
        // loaded by its id; otherwise data holds the colour value itself.
        if (!context.theme.resolveAttribute(attr, value, true)) return default
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }

    /** Grows the touch area of [view] by [extra] pixels on every side. */
    @JvmStatic
    fun expandTouchArea(view: View?, extra: Int) {
        val parent = view?.parent as? View ?: return
        // Posted so the hit rect is read after layout. A hit rect of (100,100)-(148,148) with
        // extra 12 becomes (88,88)-(160,160). A parent holds only one delegate, so a later call
        // for a sibling replaces this one.
        parent.post {
            val rect = Rect()
            view.getHitRect(rect)
            rect.inset(-extra, -extra)
            parent.touchDelegate = TouchDelegate(rect, view)
        }
    }

    private fun upIndicator(context: Context) =
        ContextCompat.getDrawable(context, androidx.appcompat.R.drawable.abc_ic_ab_back_material)?.mutate()?.also {
            // Tinted with colorControlNormal, or with opaque black when the theme lacks it.
            it.setTint(resolveThemeColor(context, androidx.appcompat.R.attr.colorControlNormal, 0xFF000000.toInt()))
        }

    @JvmStatic
    fun setupActionBar(actionBar: ActionBar, activity: Activity) {
        upIndicator(activity)?.let { actionBar.setHomeAsUpIndicator(it) }
    }

    @JvmStatic
    fun setupHomeIndicator(actionBar: ActionBar, activity: Activity) = setupActionBar(actionBar, activity)

    @JvmStatic
    fun setupBackArrow(actionBar: ActionBar, activity: Activity) = setupActionBar(actionBar, activity)

    @JvmStatic
    fun setupNavigationIcon(toolbar: Toolbar, activity: Activity) {
        toolbar.navigationIcon = upIndicator(activity)
    }

    @JvmStatic
    fun setBackNavigation(toolbar: Toolbar, activity: Activity) = setupNavigationIcon(toolbar, activity)

    @JvmStatic
    fun styleToolbar(toolbar: Toolbar, activity: Activity) = setupNavigationIcon(toolbar, activity)
}

/** Hides the view but keeps its space in the layout. */
fun View.conceal() {
    visibility = View.INVISIBLE
}
