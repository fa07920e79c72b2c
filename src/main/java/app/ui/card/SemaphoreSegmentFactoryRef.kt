/*
 * Provides a shared function-reference object, INSTANCE, whose invoke takes a segment id and the
 * preceding segment, which may be null, and returns a fresh SemaphoreSegment built with 0 as its
 * third constructor argument.
 */
package app.ui.card

import app.function.BinaryFunction
import kotlin.jvm.internal.n_2

class SemaphoreSegmentFactoryRef(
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
        val INSTANCE = SemaphoreSegmentFactoryRef(
            2, Semaphores::class.java, "createSegment",
            "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1
        )
    }
}
