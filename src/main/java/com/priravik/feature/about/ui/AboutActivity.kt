package com.priravik.feature.about.ui

import about.R
import com.priravik.priravik.feature.about.AboutViewModel

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import app.databinding.ActivityAboutBinding
import com.priravik.base.R as DesignR
import com.priravik.base.R as LocalizationR
import errors.ErrorHandler
import push.PushDialogListener
import push.PushType
import pushdialog.PushDialogHelper
import app.ext.ViewUtils
import app.notification.UiUtils
import com.priravik.priravik.feature.about.AboutFragment

open class AboutActivity : BaseAboutActivity(), PushDialogListener {

    private val viewModel: AboutViewModel by viewModels()

    /**
     * Null until the first successful switch; while it is null, the menu hides both section items.
     */
    private var currentSection: Section? = null
    /**
     * Must be assigned from outside before a push dialog uses it; otherwise access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var displayPushDialogHelper: PushDialogHelper

    enum class Section {
        ABOUT,
        COPYRIGHT
    }

    private lateinit var binding: ActivityAboutBinding

    override fun showPushDialog(type: PushType) {
        displayPushDialogHelper.show(this, type)
    }

    override fun attachBaseContext(newBase: Context) {
        // The base activity wraps the context with the current app locale, so this screen's
        // resources resolve in that language.
        super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.root.findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.let {
            ViewUtils.setupHomeIndicator(it, this)
        }
        supportActionBar?.setTitle(LocalizationR.string.about_title)
        showAboutFragment()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_about, menu)
        UiUtils.tintMenuIcons(menu, ContextCompat.getColor(this, DesignR.color.toolbar_icon))
        val toCopyright = menu?.findItem(R.id.action_copyright)
        val toAbout = menu?.findItem(R.id.action_about)
        // Switching sections is offered only when there is copyright text
        if (viewModel.getCopyright().isNotBlank()) {
            when (currentSection) {
                Section.ABOUT -> {
                    toCopyright?.isVisible = true
                    toAbout?.isVisible = false
                }
                Section.COPYRIGHT -> {
                    toCopyright?.isVisible = false
                    toAbout?.isVisible = true
                }
                else -> {
                    toCopyright?.isVisible = false
                    toAbout?.isVisible = false
                }
            }
        } else {
            toCopyright?.isVisible = false
            toAbout?.isVisible = false
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home closes the screen and consumes the event; the two section items switch the content
        // and then still return the superclass result.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        } else if (item.itemId == R.id.action_copyright) {
            showCopyrightFragment()
        } else if (item.itemId == R.id.action_about) {
            showAboutFragment()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showAboutFragment() {
        // A failure while showing the toolbar or committing is logged, reported with a short toast
        // and closes the screen; because onCreate calls this, such a failure finishes the activity
        // right after it starts.
        runCatching {
            supportActionBar?.show()
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, AboutContentFragment())
                .commit()
            // Set once the transaction is scheduled, not once the fragment is attached, because
            // commit runs asynchronously.
            currentSection = Section.ABOUT
            invalidateOptionsMenu()
        }.onFailure {
            ErrorHandler.log(this, it)
            Toast.makeText(
                applicationContext,
                getString(LocalizationR.string.error_common),
                Toast.LENGTH_SHORT
            ).show()
            finish()
        }
    }

    private fun showCopyrightFragment() {
        // Unlike the about switch, a failure here only logs and shows a toast, so the screen stays
        // open on its current section.
        runCatching {
            if (viewModel.getCopyright().isNotBlank()) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, AboutFragment())
                    .commit()
                currentSection = Section.COPYRIGHT
                invalidateOptionsMenu()
            }
        }.onFailure {
            ErrorHandler.log(this, it)
            Toast.makeText(
                applicationContext,
                getString(LocalizationR.string.error_common),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
