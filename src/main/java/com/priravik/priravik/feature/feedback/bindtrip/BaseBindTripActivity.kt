/*
 * Common base type for the bind-trip screens, adding nothing to BaseActivity.
 */
package com.priravik.priravik.feature.feedback.bindtrip

import com.priravik.priravik.feature.core.BaseActivity

abstract class BaseBindTripActivity : BaseActivity()
