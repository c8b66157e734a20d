package app.dialog

import account.storage.PictureCache
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import app.remoteconfig.GetIntRemoteConfigUseCase
import javax.inject.Inject

/** Base of the app's dialogs: the shared picture cache and remote settings. */
abstract class BaseDialogFragment : AppCompatDialogFragment() {

    @Inject
    lateinit var pictureCache: PictureCache

    @Inject
    lateinit var intRemoteConfigUseCase: GetIntRemoteConfigUseCase

    fun getIntFromRemoteConfigUseCase(): GetIntRemoteConfigUseCase = intRemoteConfigUseCase

    /** Shows the dialog unless the manager has already saved its state; returns whether it was shown. */
    fun open(manager: FragmentManager?, tag: String?): Boolean {
        if (manager == null || manager.isStateSaved) return false
        show(manager, tag)
        return true
    }

    fun present(manager: FragmentManager?, tag: String?): Boolean = open(manager, tag)

    fun safeShow(manager: FragmentManager?, tag: String?): Boolean = open(manager, tag)

    fun showDialog(manager: FragmentManager?, tag: String?): Boolean = open(manager, tag)
}
