/*
 * Fills the About screen with the app label and version name, and sets the action bar title when
 * the host is an AppCompatActivity.
 */
package com.priravik.feature.about.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.databinding.FragmentAboutContentBinding
import com.priravik.base.R

/**
 * The About section: the app's name and the installed version.
 */
class AboutContentFragment : Fragment() {

    /**
     * Set in onCreateView, so reading it before that throws.
     */
    private lateinit var binding: FragmentAboutContentBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAboutContentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(R.string.about_title)
        val context = requireContext()
        binding.appName.text = context.applicationInfo.loadLabel(context.packageManager)
        // A failed package lookup or a missing versionName gives an empty version instead of a
        // crash. The format string still receives an argument.
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()
        binding.appVersion.text = getString(R.string.about_version_fmt, version ?: "")
    }
}
