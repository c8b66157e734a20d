/*
 * An abstract BaseActivity subclass that adds no members of its own.
 */
package com.priravik.priravik.feature.confirm_driver

import com.priravik.priravik.feature.core.BaseActivity

abstract class ConfirmDriverBaseActivity : BaseActivity()
