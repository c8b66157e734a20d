package feature.payments.sheet

import android.content.Context
import android.view.View
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.Dispatchers

/**
 * Bottom sheet base: its @Inject fields set on attach, a coroutine scope on the main thread that ends with the fragment, a check that
 * the fragment still has its view, and snackbar messages over the sheet.
 */
abstract class BaseBottomSheetDialogFragment : BottomSheetDialogFragment(), CoroutineScope {

    private val job = SupervisorJob()

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface SheetInjector {
        fun inject(sheet: PaymentMethodsSheet)
    }

    override fun onAttach(context: Context) {
        if (this is PaymentMethodsSheet) {
            EntryPointAccessors.fromApplication(context.applicationContext, SheetInjector::class.java).inject(this)
        }
        super.onAttach(context)
    }

    /** The host activity's view-model factory (Hilt's), which builds the sheet's view model. */
    override val defaultViewModelProviderFactory: androidx.lifecycle.ViewModelProvider.Factory
        get() = requireActivity().defaultViewModelProviderFactory

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    fun isAlive(): Boolean = isAdded && !isRemoving && !isDetached && view != null

    fun showMessage(message: String?, duration: Int) {
        val root: View = dialog?.window?.decorView ?: view ?: return
        if (message.isNullOrBlank()) return
        Snackbar.make(root, message, duration).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }
}
