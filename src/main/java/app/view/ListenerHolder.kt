/*
 * A mutable list of ViewListeners; adding keeps duplicates, and removing drops only the first
 * match.
 */
package app.view

class ListenerHolder {

    val listeners = mutableListOf<ViewListener>()

    fun addListener(listener: ViewListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ViewListener) {
        listeners.remove(listener)
    }
}
