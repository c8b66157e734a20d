/*
 * Shows a message dialog whose text comes from the view model, with links that can be made
 * clickable. onCreateView inflates the binding. onViewCreated sets the action bar title and then
 * calls onDisplay, which fills in the text. The binding must exist before onDisplay runs.
 */
package com.priravik.priravik.feature.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.viewModels
import com.priravik.base.R
import app.databinding.AboutBinding
import app.dialog.BaseMessageFragment
import links.LinkMovementHelper
import movement.LinkMovementMethodProvider

class AboutFragment : BaseMessageFragment() {
    private val viewModel: AboutViewModel by viewModels()
    private lateinit var binding: AboutBinding

    override fun onDisplay() {
        super.onDisplay()
        val text = viewModel.getAboutText()
        binding.message.text = text

        // The movement method is set only when the helper allows it for this context; otherwise
        // the text is shown without it.
        if (LinkMovementHelper.shouldEnableMovement(requireContext())) {
            binding.message.movementMethod = LinkMovementMethodProvider.get()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = AboutBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(R.string.copyright)
        onDisplay()
    }
}
