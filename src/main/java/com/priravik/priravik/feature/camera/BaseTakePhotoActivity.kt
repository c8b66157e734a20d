/*
 * An abstract, empty activity base for photo screens, adding nothing to BaseActivity.
 */
package com.priravik.priravik.feature.camera

import com.priravik.priravik.feature.core.BaseActivity

abstract class BaseTakePhotoActivity : BaseActivity()
