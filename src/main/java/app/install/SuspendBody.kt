/*
 * Runs one of fourteen suspend bodies through the SuspendLambda state-machine protocol, with the
 * body picked by a variant number fixed at construction. create copies the captured receiver into
 * a fresh instance with the same variant; for variants 10 and 12 it also copies the label value.
 * invoke builds such an instance and starts it with a Unit result, and invokeSuspend dispatches on
 * the variant. In most bodies label 0 marks the first entry, and the label is raised before the
 * suspending call so that a later resume takes the finishing branch, while an unexpected label
 * throws. Variant 6 loops until its scope is inactive, and variants 10 and 12 run straight through
 * in one step.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.install

import android.content.ContentResolver
import android.provider.Settings
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * Several suspend lambda bodies merged into one class; [variant] selects which body runs.
 */
class SuspendBody : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Captured value that each body casts to its own expected type. Variant 6 also writes its
     * scope back here before every suspension, so the loop can read it again on resume.
     */
    @JvmField
    var receiver: Any? = null

    /**
     * Chooses both the receiver cast in create and the branch taken in invokeSuspend; it never
     * changes after construction.
     */
    @JvmField
    val variant: Int

    /**
     * Always produces variant 6 with a null receiver; create fills the receiver in right after
     * construction.
     */
    constructor(arity: Int, completion: Continuation<Any?>?) : super(arity, completion) {
        this.variant = 6
    }

    /**
     * Used by create for most variants; the arity is fixed at 2 to match Function2.
     */
    constructor(receiver: Any?, completion: Continuation<Any?>?, variant: Int) : super(2, completion) {
        this.variant = variant
        this.receiver = receiver
    }

    /**
     * Position in the state machine, where 0 means not yet started. Variants 10 and 12 instead use
     * it as input data: an index for 10 and a rotation value for 12.
     */
    @JvmField
    var label: Int = 0

    /**
     * Carries a label value into the new instance, which only matters for variants 10 and 12
     * because they read the label as data.
     */
    constructor(receiver: Any?, label: Int, completion: Continuation<Any?>?, variant: Int) : super(2, completion) {
        this.variant = variant
        this.receiver = receiver
        this.label = label
    }

    /**
     * Only variant 6 keeps the receiver argument passed in; every other variant reuses the
     * receiver already captured in this instance. A captured receiver of the wrong type makes the
     * cast throw ClassCastException. For example, variant 12 with label 1 yields a new instance
     * holding the same resolver, label 1 and variant 12.
     */
    override fun create(receiver: Any?, completion: Continuation<*>): Continuation<Unit> {
        val _receiver = this.receiver
        val _variant = this.variant
        return when (_variant) {
            0 -> SuspendBody(_receiver as a7.n_2, completion as Continuation<Any?>, 0) as Continuation<Unit>
            1 -> SuspendBody(_receiver as m1.g0_2, completion as Continuation<Any?>, 1) as Continuation<Unit>
            2 -> SuspendBody(_receiver as n.k0_2, completion as Continuation<Any?>, 2) as Continuation<Unit>
            3 -> SuspendBody(_receiver as n.r0_2, completion as Continuation<Any?>, 3) as Continuation<Unit>
            4 -> SuspendBody(_receiver as n3.g_2, completion as Continuation<Any?>, 4) as Continuation<Unit>
            5 -> SuspendBody(_receiver as n3.f0_2, completion as Continuation<Any?>, 5) as Continuation<Unit>
            6 -> {
                // The arity constructor sets variant 6, and the incoming argument becomes the
                // receiver afterwards.
                val lambda: SuspendBody = SuspendBody(2, completion as Continuation<Any?>)
                lambda.receiver = receiver
                lambda as Continuation<Unit>
            }
            7 -> SuspendBody(_receiver as m3.b_2, completion as Continuation<Any?>, 7) as Continuation<Unit>
            8 -> SuspendBody(_receiver as o.e1_2, completion as Continuation<Any?>, 8) as Continuation<Unit>
            9 -> SuspendBody(_receiver as x6.m_2, completion as Continuation<Any?>, 9) as Continuation<Unit>
            // The label is passed through here and for variant 12 because those bodies treat it as
            // a value, not as a resume state.
            10 -> SuspendBody(_receiver as u.q_2, label, completion as Continuation<Any?>, 10) as Continuation<Unit>
            11 -> SuspendBody(_receiver as u3.e_2, completion as Continuation<Any?>, 11) as Continuation<Unit>
            12 -> SuspendBody(_receiver as ContentResolver, label, completion as Continuation<Any?>, 12) as Continuation<Unit>
            else -> SuspendBody(_receiver as z.i_2, completion as Continuation<Any?>, 13) as Continuation<Unit>
        }
    }

    /**
     * Builds a fresh instance and runs its first step with Result.success(Unit). Variant 10
     * discards the body's result and returns Unit. Every other variant returns whatever
     * invokeSuspend gives, which can be COROUTINE_SUSPENDED.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (this.variant) {
            10 -> {
                (create(p1 as o.g1_2, p2 as Continuation<*>) as SuspendBody).invokeSuspend(Result.success(Unit))
                Unit
            }

            else -> (create(p1 as x6.u_2, p2 as Continuation<*>) as SuspendBody).invokeSuspend(Result.success(Unit))
        }
    }

    /**
     * outcome stays Unit when a body finishes without suspending. It is replaced by
     * COROUTINE_SUSPENDED when a call suspends, so the caller waits for a resume.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        var outcome: Any? = Unit
        return when (this.variant) {
            0 -> {
                val coroutineSuspended = COROUTINE_SUSPENDED
                // A nonzero label means the suspending call already ran; the resume only rethrows
                // a failure and then completes with Unit.
                if (this.label != 0) {
                    if (this.label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val flow = this.receiver as a7.n_2
                    // The label is set before the call so that a resume after suspension takes the
                    // finishing branch instead of repeating the call.
                    this.label = 1
                    if (flow.b(b7.v_2.d, this) === coroutineSuspended) {
                        outcome = coroutineSuspended
                    }
                }
                outcome
            }

            1 -> {
                val node = this.receiver as m1.g0_2
                val coroutineSuspended = COROUTINE_SUSPENDED
                if (this.label != 0) {
                    // Labels 1 and 2 are both accepted as resumed states, although this body only
                    // ever sets 2.
                    if (this.label != 1 && this.label != 2) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    // The handler stored in the node's t field is invoked with the node itself as
                    // its receiver.
                    val handler: PointerInputEventHandler = node.t
                    this.label = 2
                    if (handler.invoke(node, this) === coroutineSuspended) {
                        outcome = coroutineSuspended
                    }
                }
                outcome
            }

            2 -> {
                val coroutineSuspended = COROUTINE_SUSPENDED
                if (this.label != 0) {
                    if (this.label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    // Three fresh y_2 instances are created on each first entry and handed to the
                    // block together with the node.
                    val ref1 = kotlin.jvm.internal.y_2()
                    val ref2 = kotlin.jvm.internal.y_2()
                    val ref3 = kotlin.jvm.internal.y_2()
                    val node = this.receiver as n.k0_2
                    val source: a7.f0_2 = node.r.a
                    val block = b7.k_2(ref1, ref2, ref3, node, 1)
                    this.label = 1
                    // The return of k is not checked. This body always reports suspension on first
                    // entry and finishes only when this continuation is resumed.
                    a7.f0_2.k(source, block, this)
                    outcome = coroutineSuspended
                }
                outcome
            }

            3 -> {
                val coroutineSuspended = COROUTINE_SUSPENDED
                if (this.label != 0) {
                    if (this.label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val node = this.receiver as n.r0_2
                    this.label = 1
                    // The node is passed with null as the second argument.
                    if (m2.n_2.f(node, null, this) === coroutineSuspended) {
                        outcome = coroutineSuspended
                    }
                }
                outcome
            }

            4 -> {
                val coroutineSuspended = COROUTINE_SUSPENDED
                if (this.label != 0) {
                    if (this.label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val target = this.receiver as n3.g_2
                    this.label = 1
                    if (target.a(this) === coroutineSuspended) {
                        outcome = coroutineSuspended
                    }
                }
                outcome
            }

            5 -> {
                val coroutineSuspended = COROUTINE_SUSPENDED
                if (this.label != 0) {
                    if (this.label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val target = this.receiver as n3.f0_2
                    this.label = 1
                    if (target.f(this) === coroutineSuspended) {
                        outcome = coroutineSuspended
                    }
                }
                outcome
            }

            6 -> {
                val coroutineSuspended = COROUTINE_SUSPENDED
                val scope: x6.u_2
                if (this.label != 0) {
                    if (this.label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // On resume the scope is recovered from receiver, where the loop stored it
                    // before suspending.
                    scope = this.receiver as x6.u_2
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    scope = this.receiver as x6.u_2
                }
                // Keeps waiting for the next frame while the scope is active
                while (x6.w_2.q(scope.e())) {
                    // A new l.v0_2 built from 20 is created on every iteration.
                    val frameCallback = l.v0_2(20)
                    this.receiver = scope
                    this.label = 1
                    // The call gets this coroutine's own context. If the call returns without
                    // suspending, the loop checks the scope again. If it suspends, the break
                    // returns COROUTINE_SUSPENDED, and a resume with label 1 re-enters the loop;
                    // once the scope is inactive the body ends with Unit.
                    if (g0.w_2.s(context).c(frameCallback, this) === coroutineSuspended) {
                        outcome = coroutineSuspended
                        break
                    }
                }
                outcome
            }

            7 -> {
                if (this.label != 0) {
                    if (this.label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                    // Variant 7 returns the resumed value itself rather than Unit.
                    result.getOrThrow()
                } else {
                    result.throwOnFailure()
                    val channel = (this.receiver as m3.b_2).f as z6.e_2
                    this.label = 1
                    // The value of f is returned directly, so either COROUTINE_SUSPENDED or an
                    // immediate result reaches the caller.
                    x6.w_2.f(a6.f_2(channel, null, 12), this)
                }
            }

            8 -> {
                val coroutineSuspended = COROUTINE_SUSPENDED
                if (this.label != 0) {
                    if (this.label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val target = this.receiver as o.e1_2
                    this.label = 1
                    if (target.e(this) === coroutineSuspended) {
                        outcome = coroutineSuspended
                    }
                }
                outcome
            }

            9 -> {
                if (this.label != 0) {
                    if (this.label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                    // As in variant 7, the resumed value is the body's result.
                    result.getOrThrow()
                } else {
                    result.throwOnFailure()
                    val job = this.receiver as x6.m_2
                    this.label = 1
                    // Whatever d0 returns, including COROUTINE_SUSPENDED, is the body's return
                    // value.
                    job.d0(this)
                }
            }

            // Completes in a single step with no suspension point; the label holds the target
            // index.
            10 -> {
                result.throwOnFailure()
                val state = this.receiver as u.q_2
                val index = this.label
                val position = state.e
                // The n field's c method runs and its b is cleared only when the stored b value
                // differs from the index or the stored c value is nonzero. For example, index 5
                // with stored values 5 and 0 skips this block.
                if ((position.b as g0.k1_2).g() != index || (position.c as g0.k1_2).g() != 0) {
                    val prefetch = state.n
                    prefetch.c()
                    prefetch.b = null
                    state.a
                }
                // The position is always set to (index, 0) and its d cleared, whether or not the
                // block above ran.
                position.d(index, 0)
                position.d = null
                val remeasurement = state.k
                // k is called only when a non-null value is present.
                if (remeasurement != null) {
                    remeasurement.k()
                }
                outcome
            }

            11 -> {
                val coroutineSuspended = COROUTINE_SUSPENDED
                if (this.label != 0) {
                    if (this.label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    // The receiver's f field is animated toward 0f.
                    val animatable = (this.receiver as u3.e_2).f as l.i_2
                    val targetValue: Float = 0.0f
                    // A spec is built from 400f, 0.5f and 1 and passed to f with true and a c2.y_2
                    // built from 23.
                    val spec = l.c_2.m(400.0f, 0.5f, 1)
                    this.label = 1
                    if (l.c_2.f(animatable, targetValue, spec, true, c2.y_2(23), this) === coroutineSuspended) {
                        outcome = coroutineSuspended
                    }
                }
                outcome
            }

            // Runs in a single step. Here outcome becomes the Boolean returned by the second
            // putInt, so the result is true or false instead of Unit; if either write throws,
            // outcome stays Unit.
            12 -> {
                val resolver = this.receiver as ContentResolver
                result.throwOnFailure()
                try {
                    // Auto-rotation is switched off first because Android applies USER_ROTATION
                    // only while ACCELEROMETER_ROTATION is 0. The label supplies a Surface
                    // rotation constant, for example 1 for 90 degrees.
                    Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0)
                    outcome = Settings.System.putInt(resolver, Settings.System.USER_ROTATION, this.label)
                } catch (e: Exception) {
                }
                outcome
            }

            else -> {
                // Follows the same pattern as variant 2: it always reports suspension on first
                // entry and finishes when resumed.
                val coroutineSuspended = COROUTINE_SUSPENDED
                if (this.label != 0) {
                    if (this.label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.throwOnFailure()
                } else {
                    result.throwOnFailure()
                    val owner = this.receiver as z.i_2
                    this.label = 1
                    // A fresh holder from i.d0 is passed to the block together with the owner.
                    val holder = i.d0()
                    val source: a7.f0_2 = owner.a.a
                    val block = a7.t_2(holder, 4, owner)
                    a7.f0_2.k(source, block, this)
                    outcome = coroutineSuspended
                }
                outcome
            }
        }
    }
}
