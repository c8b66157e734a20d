package com.priravik.priravik.feature.main

import com.priravik.priravik.feature.core.BaseActivity
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder

/** Injection base for [MainActivityV2], in the form of the other screens' Hilt bases. */
abstract class MainActivityBase : BaseActivity(), GeneratedComponentManagerHolder {

    private val componentManager by lazy { ActivityComponentManager(this) }

    private var injected = false

    init {
        addOnContextAvailableListener { inject() }
    }

    override fun componentManager(): ActivityComponentManager = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    protected open fun inject() {
        if (!injected) {
            injected = true
            (generatedComponent() as MainActivityInjector).injectMainActivityV2(this as MainActivityV2)
        }
    }
}

interface MainActivityInjector {
    fun injectMainActivityV2(activity: MainActivityV2)
}
