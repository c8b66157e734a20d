package com.priravik.feature.about.ui

import about.R

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import app.databinding.ActivityAboutBinding
import design.R as DesignR
import helpers.ActivityHelper
import icons.R as IconsR
import locale.LocaleManagerInstance
import localization.R as LocalizationR
import logging.ErrorHandler
import push.PushDialogListener
import push.PushType
import pushdialog.PushDialogHelper
import text.StringKey
import text.StringManager
import text.StringResult
import ui.MenuUtils
import ui.ToolbarUtils
import wrappers.LocaleContextWrapper

open class AboutActivity : BaseAboutActivity(), PushDialogListener {

    private val viewModel: AboutViewModel by viewModels()

    private var currentSection: Section? = null
    /**
     * Both properties must be assigned from outside before an error path or a push dialog uses
     * them; otherwise access throws UninitializedPropertyAccessException.
     */
    lateinit var stringManager: StringManager
    lateinit var displayPushDialogHelper: PushDialogHelper

    enum class Section {
        ABOUT,
        COPYRIGHT
    }

    private lateinit var binding: ActivityAboutBinding

    override fun displayPushDialog(type: PushType) {
        displayPushDialogHelper.show(this, type)
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped with the current app locale before the framework receives
        // it, so this screen's resources resolve in that language.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, LocaleManagerInstance.current()))
        ActivityHelper.attach(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.root.findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.t(true)
        supportActionBar?.u(true)
        supportActionBar?.let {
            ToolbarUtils.setHomeIndicator(it, this, IconsR.drawable.ic_back, DesignR.color.toolbar_icon)
        }
        supportActionBar?.w(LocalizationR.string.about_title)
        showAboutFragment()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_about, menu)
        MenuUtils.tintIcons(menu, ContextCompat.getColor(this, DesignR.color.menu_icon))
        val toCopyright = menu?.findItem(R.id.action_copyright)
        val toAbout = menu?.findItem(R.id.action_about)
        // Switching sections is offered only when there is copyright text
        if (viewModel.getCopyright().isNotBlank()) {
            // currentSection stays null until a fragment transaction succeeds, so both switch
            // items stay hidden until then.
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
        // Home closes the screen rather than switching back to the previous section.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        } else if (item.itemId == R.id.action_copyright) {
            showCopyrightFragment()
        } else if (item.itemId == R.id.action_about) {
            showAboutFragment()
        }
        // Section items are not consumed here; the returned value comes from super.
        return super.onOptionsItemSelected(item)
    }

    private fun showAboutFragment() {
        runCatching {
            supportActionBar?.E()
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, AboutContentFragment())
                .commit()
            currentSection = Section.ABOUT
            // This makes onCreateOptionsMenu run again, so the visible switch item matches the new
            // section.
            invalidateOptionsMenu()
        }.onFailure {
            ErrorHandler.log(this, it)
            val message = stringManager.resolve(StringKey.ResId(LocalizationR.string.error_common))
            Toast.makeText(
                applicationContext,
                when (message) {
                    is StringResult.Plain -> message.value
                    is StringResult.Formatted -> message.value.toString()
                    else -> ""
                },
                Toast.LENGTH_SHORT
            ).show()
            finish()
        }
    }

    private fun showCopyrightFragment() {
        runCatching {
            if (viewModel.getCopyright().isNotBlank()) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, WebViewListener())
                    .commit()
                currentSection = Section.COPYRIGHT
                invalidateOptionsMenu()
            }
        }.onFailure {
            ErrorHandler.log(this, it)
            val message = stringManager.resolve(StringKey.ResId(LocalizationR.string.error_common))
            Toast.makeText(
                applicationContext,
                when (message) {
                    is StringResult.Plain -> message.value
                    is StringResult.Formatted -> message.value.toString()
                    else -> ""
                },
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
