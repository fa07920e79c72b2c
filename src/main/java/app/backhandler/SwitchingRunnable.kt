/*
 * Runs one of eight disposal actions through a(), chosen by kind from two stored values; any kind
 * above 6 reaches the last branch. Most kinds remove something: receivers and component callbacks
 * are unregistered from a Context, and kinds 0, 2 and 5 act on the same objects that
 * SwitchingFunction kinds 0, 9 and 28 set up.
 */
package app.backhandler

import android.content.Context
import android.content.res.TypedArray
import b.n_2
import g0.l0_2
import app.ui.compose.j1_2
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit
import l.b0_2
import l.z_2
import t1.m0_2
import t1.n0_2
import v.u0_2
import app.normenia.x_2
import z.m_2

/**
 * Disposal action whose body is chosen by [kind]; [first] and [second] are the captured values.
 */
class SwitchingRunnable(
    val first: Any?,
    val kind: Int,
    val second: Any?,
) : l0_2 {

    override fun a() {
        when (kind) {
            0 -> {
                val pool = first as d.c_2
                val target = second as ItemHolder
                // Takes the same branch on pool.a as SwitchingFunction kind 0 did, so only
                // target.b is touched when pool.a is set.
                if (pool.a != null) {
                    target.b.e()
                } else {
                    if (pool.b == null) throw IllegalStateException("Unreachable")
                    val handler = target.a
                    val cancellables = handler.a
                    val closeables = handler.c
                    // Each closeable is handled by its type; any other type throws
                    // IllegalArgumentException before either list is cleared.
                    for (closeable in closeables) {
                        when (closeable) {
                            is AutoCloseable -> closeable.close()
                            is ExecutorService -> {
                                // the shared pool is never shut down
                                if (closeable !== ForkJoinPool.commonPool() && !closeable.isTerminated) {
                                    closeable.shutdown()
                                    var terminated = false
                                    var interrupted = false
                                    // Waits in one-day steps until the executor terminates. The
                                    // first interrupt triggers shutdownNow once, later interrupts
                                    // are ignored, and the thread's interrupt flag is restored
                                    // after the wait ends.
                                    while (!terminated) {
                                        try {
                                            terminated = closeable.awaitTermination(1L, TimeUnit.DAYS)
                                        } catch (e: InterruptedException) {
                                            if (!interrupted) {
                                                closeable.shutdownNow()
                                                interrupted = true
                                            }
                                        }
                                    }
                                    if (interrupted) {
                                        Thread.currentThread().interrupt()
                                    }
                                }
                            }
                            is TypedArray -> closeable.recycle()
                            else -> throw IllegalArgumentException()
                        }
                    }
                    // The closeables are released and cleared before each n_2 in handler.a has e()
                    // called and that list is cleared.
                    closeables.clear()
                    for (index in 0 until cancellables.size) {
                        (cancellables[index] as n_2).e()
                    }
                    cancellables.clear()
                }
                return
            }
            1 -> {
                val receiver = first as j1_2
                val context = second as Context
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, so the c flag guards the call and is reset after it.
                if (receiver.c) {
                    context.unregisterReceiver(receiver)
                    receiver.c = false
                }
                return
            }
            2 -> {
                val set = first as b0_2
                val sink = second as z_2
                set.a.k(sink)
                return
            }
            3 -> {
                val context = first as Context
                val callback = second as m0_2
                // Callbacks are removed from the application context, not from the context that
                // was given.
                context.applicationContext.unregisterComponentCallbacks(callback)
                return
            }
            4 -> {
                val context = first as Context
                val callback = second as n0_2
                context.applicationContext.unregisterComponentCallbacks(callback)
                return
            }
            5 -> {
                val notifier = first as u0_2
                val plugin = second
                notifier.f.k(plugin)
                return
            }
            6 -> {
                val context = first as Context
                val receiver = second as x_2
                context.unregisterReceiver(receiver)
                return
            }
            else -> {
                // Reached by every kind from 7 up; the transform is removed from repository.c.
                val repository = first as m_2
                @Suppress("UNCHECKED_CAST")
                val transform = second as (Any?) -> Any?
                repository.c.remove(transform)
                return
            }
        }
    }
}
