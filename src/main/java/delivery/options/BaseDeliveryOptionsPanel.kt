package delivery.options

import android.graphics.Rect
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The bottom sheet the delivery options panel is shown in; its fields are injected by the app's graph. */
abstract class BaseDeliveryOptionsPanel : BottomSheetDialogFragment() {

    @dagger.hilt.EntryPoint
    @dagger.hilt.InstallIn(dagger.hilt.components.SingletonComponent::class)
    interface PanelInjector {
        fun inject(panel: DeliveryOptionsPanel)
    }

    override fun onAttach(context: android.content.Context) {
        if (this is DeliveryOptionsPanel) {
            dagger.hilt.android.EntryPointAccessors.fromApplication(context.applicationContext, PanelInjector::class.java).inject(this)
        }
        super.onAttach(context)
    }

    /** Scrolls the sheet's content so that [view] is fully visible. */
    protected fun scrollToView(view: View) {
        view.post { view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), false) }
    }
}
