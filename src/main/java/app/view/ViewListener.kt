/*
 * Extension functions keep per-view state in view tags: a lazily created ListenerHolder, and a
 * Boolean flag that can be checked up the ancestor chain.
 */
package app.view

import android.view.View

import androidx.core.view.ancestors

val listenerTagId = R.id.view_listener
val flagTagId = R.id.view_max_drag_flag

fun View.addListener(listener: ViewListener) {
    getListenerHolder().addListener(listener)
}

/**
 * The first call creates and tags a holder; later calls return that same one.
 */
fun View.getListenerHolder(): ListenerHolder =
    (getTag(listenerTagId) as? ListenerHolder) ?: ListenerHolder().also {
        setTag(listenerTagId, it)
    }

fun View.isFlagged() =
    (getTag(flagTagId) as? Boolean) ?: false

// True when any ancestor view carries the flag tag.
fun View.hasFlaggedParent(): Boolean {
    return ancestors.any {
        it is View && it.isFlagged()
    }
}

fun View.removeListener(listener: ViewListener) {
    getListenerHolder().removeListener(listener)
}
