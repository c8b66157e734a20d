/*
 * Shows a bottom sheet of top-up methods loaded from TopUpMethodsRepository and opens the chosen
 * method's link outside the app. The view is built in code with a spinner, an empty-state text and
 * a list. onViewCreated loads the methods on the view's lifecycle scope, then hides the spinner
 * and fills the list or shows the empty text. The adapter calls back onMethodSelected, which
 * appends the account id from newInstance before opening the link.
 */
package com.priravik.priravik.feature.kaspro

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.interactor.TopUpMethodsRepository
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.priravik.base.R
import com.priravik.priravik.struct.KasproTopUpMethod
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * The ways to top up the Kaspro wallet (opened from the menu's wallet card). Picking one opens its
 * page (with the wallet number appended as `account`) and closes the sheet.
 */
@AndroidEntryPoint
class KasproTopUpSheet : BottomSheetDialogFragment(), KasproTopUpMethodAdapter.OnMethodSelectedListener {

    @Inject
    lateinit var topUpMethodsRepository: TopUpMethodsRepository

    /**
     * These views are held only between onCreateView and onDestroyView; they are nulled there so
     * the sheet does not keep a destroyed view tree.
     */
    private var list: RecyclerView? = null
    private var progress: ProgressBar? = null
    private var empty: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val padding = (16 * resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply {
                setText(R.string.h5_kaspro_top_up_title)
                textSize = 18f
            })
            progress = ProgressBar(context).also { addView(it) }
            empty = TextView(context).apply {
                setText(R.string.h5_kaspro_no_methods)
                visibility = View.GONE
            }.also { addView(it) }
            list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }.also { addView(it) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed load falls back to an empty list, so it shows the same empty text as having
            // no methods.
            val methods = runCatching { topUpMethodsRepository.getTopUpMethods() }.getOrDefault(emptyList())
            progress?.visibility = View.GONE
            empty?.visibility = if (methods.isEmpty()) View.VISIBLE else View.GONE
            list?.adapter = KasproTopUpMethodAdapter(methods, this@KasproTopUpSheet)
        }
    }

    override fun onMethodSelected(item: KasproTopUpMethod) {
        // A method with a null or blank url is ignored, and the sheet stays open.
        val url = item.url?.takeIf { it.isNotBlank() } ?: return
        val accountId = arguments?.getString(EXTRA_ACCOUNT_ID)
        val uri = Uri.parse(url).let { base ->
            if (accountId.isNullOrBlank()) base else base.buildUpon().appendQueryParameter("account", accountId).build()
        }
        // A failure to start, such as no app able to open the link, is swallowed, and the sheet
        // still closes.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
        // Allowing state loss lets the sheet close even if its state was saved when the other app
        // came to the front.
        dismissAllowingStateLoss()
    }

    override fun onDestroyView() {
        list = null
        progress = null
        empty = null
        super.onDestroyView()
    }

    companion object {
        private const val EXTRA_ACCOUNT_ID = "extraAccountId"

        @JvmStatic
        fun newInstance(accountId: String?): KasproTopUpSheet = KasproTopUpSheet().apply {
            arguments = Bundle().apply { putString(EXTRA_ACCOUNT_ID, accountId) }
        }
    }
}
