/*
 * A context key whose equality and hash come from the wrapped ThreadLocal.
 */
package app.coroutines

import app.coroutines.context.ContextKey

internal data class ThreadLocalKey(private val threadLocal: ThreadLocal<*>) : ContextKey<ThreadLocalElement<*>>
