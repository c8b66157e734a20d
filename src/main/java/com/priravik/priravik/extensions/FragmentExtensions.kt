package com.priravik.priravik.extensions

import androidx.fragment.app.FragmentManager

/** Removes whatever fragment sits in [containerId]; nothing happens after the state is saved. */
fun clearFragment(manager: FragmentManager, containerId: Int) {
    val fragment = manager.findFragmentById(containerId) ?: return
    if (manager.isStateSaved) return
    manager.beginTransaction().remove(fragment).commit()
}
