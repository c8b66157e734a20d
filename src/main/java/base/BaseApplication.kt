package base

import android.app.Application

/**
 * The plain application every app variant starts from; [com.priravik.priravik.PriravikApplication]
 * adds the app's startup on top of it.
 */
open class BaseApplication : Application()
