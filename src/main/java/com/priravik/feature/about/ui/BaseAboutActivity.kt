/*
 * Base class for About activities; it adds nothing to the shared BaseActivity.
 */
package com.priravik.feature.about.ui

import com.priravik.priravik.feature.core.BaseActivity

abstract class BaseAboutActivity : BaseActivity()
