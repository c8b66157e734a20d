package com.priravik.priravik.feature.route

import android.content.Context
import androidx.fragment.app.FragmentManager
import braritix.MeetPointsPanel
import com.priravik.base.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens the meet-point panel for one route point. A chosen meet point becomes the point's
 * comment, and a contact chosen with it becomes the sender's (index 0) or the recipient's.
 */
internal fun PointSelectCoroutine(
    viewModel: RouteEditViewModel,
    index: Int,
    context: Context,
    fragmentManager: FragmentManager,
    coroutineScope: CoroutineScope,
    actions: RoutePointsHelper.RoutePointActions?
): suspend CoroutineScope.() -> Unit = {
    run {
        val listener = object : MeetPointsPanel.BrariTixSelectionListener {
            override fun brariTixSelected(indexPoint: Int, brariTix: String, contactName: String?, contactPhone: String?) {
                coroutineScope.launch {
                    actions?.changePointComment(indexPoint, brariTix)
                    viewModel.updatePointText(indexPoint, brariTix)
                    if (contactName != null || contactPhone != null) {
                        viewModel.setPointContact(indexPoint == 0, contactName, contactPhone)
                    }
                }
            }
        }
        val panel = viewModel.requestBrariTix(index, context.getString(R.string.meet_point_hint), listener) ?: return@run
        fragmentManager.beginTransaction().add(panel, "meet_points").commitAllowingStateLoss()
    }
}
