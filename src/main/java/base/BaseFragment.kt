package base

import android.widget.Toast
import androidx.fragment.app.Fragment

/**
 * Base of the Hilt-injected screens: the generated `*Base` subclass overrides [inject].
 */
abstract class BaseFragment : Fragment() {

    protected open fun inject() {}

    fun isViewActive(): Boolean = isAdded && !isDetached && view != null && activity?.isFinishing == false

    fun showMessage(message: String?, duration: Int = Toast.LENGTH_SHORT) {
        if (message.isNullOrBlank() || !isAdded) return
        Toast.makeText(requireContext(), message, duration).show()
    }
}
