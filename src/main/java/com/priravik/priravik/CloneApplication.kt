package com.priravik.priravik

import base.BaseApplication

/**
 * Extends BaseApplication directly, so none of PriravikApplication's startup code runs.
 */
class CloneApplication : BaseApplication() {
}
