/*
 * Wraps segment creation as a two-argument function reference. Invoking it with an id and a
 * possibly null previous segment builds a new SemaphoreSegment with 0 as its third argument.
 * INSTANCE is the shared object.
 */
package app.ui.card

import app.function.BinaryFunction
import kotlin.jvm.internal.n_2

class SemaphoreSegmentFactory(
    arity: Int,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int
) : n_2(arity, owner, name, signature, flags), BinaryFunction<Long, SemaphoreSegment?, SemaphoreSegment> {
    override fun invoke(id: Long, prev: SemaphoreSegment?): SemaphoreSegment {
        return SemaphoreSegment(id, prev, 0)
    }

    companion object {
        @JvmField
        val INSTANCE = SemaphoreSegmentFactory(
            2, Semaphores::class.java, "createSegment",
            "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1
        )
    }
}
