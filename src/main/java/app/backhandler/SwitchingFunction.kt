/*
 * Packs twenty-nine small callbacks into one class. The constructor stores two captured values and
 * an integer kind, and invoke casts those values, and usually its argument, to the types that kind
 * needs before running its body. Any kind from 29 upward reaches the final branch. Several kinds
 * return a SwitchingRunnable that holds the same captured objects, so work started here is paired
 * with a later a() call there: kind 0 pairs with runnable kind 0, kind 9 with kind 2, and kind 28
 * with kind 5. Kinds 18 to 24 run their work against the connection passed in as the argument.
 */
package app.backhandler

import android.graphics.Typeface
import b.n_2
import b.o_2
import d3.u_2
import app.view.k_2
import app.view.p_2
import f4.l_2
import g0.b2_2
import g0.c0
import g0.d1_2
import g0.f2_2
import i.j0_2
import i.s_2
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import l.z_2
import o.b1_2
import o.p2_2
import o.t_2
import o.z1_2
import q1.v0_2
import q1.w0_2
import s.g0_2
import s.i0_2
import s1.x1_2
import v.u0_2
import x6.k1_2

/**
 * Function whose body is chosen by [kind]; [first] and [second] are the captured values.
 */
class SwitchingFunction(
    val first: Any?,
    val kind: Int,
    val second: Any?,
) : (Any?) -> Any? {

    /**
     * Always builds kind 8, with the string as the format and the second value as its target; the
     * third argument is not stored.
     */
    constructor(first: String?, second: c2.m0_2?, unused: ((Any?) -> Any?)?) : this(first, 8, second)

    /**
     * A cast that does not fit the chosen kind throws ClassCastException. Kinds that never read
     * their argument, such as 0, 2, 9, 11, 14, 15, 27 and 28, accept any value, including null.
     */
    override fun invoke(event: Any?): Any? {
        when (kind) {
            0 -> {
                val pool = first as d.c_2
                val listener = second as ItemHolder
                // When pool.a is set, only listener.b goes to u_2.d. Otherwise pool.b must exist,
                // and a fresh n_2 built from the handler and an o_2 is both recorded in handler.a
                // and passed to u_2.d, so that runnable kind 0 can later call e() on it.
                val dispatcher = pool.a
                if (dispatcher != null) {
                    u_2.d(dispatcher, listener.b)
                } else {
                    val context = pool.b ?: throw IllegalStateException("Unreachable")
                    val handler = listener.a
                    val removal = o_2(handler)
                    val cancellable = n_2(handler, removal)
                    handler.a.add(cancellable)
                    u_2.d(context.a().c, cancellable)
                }
                // The returned runnable holds the same pool and listener and takes the same branch
                // on pool.a when it runs.
                return SwitchingRunnable(pool, 0, listener)
            }
            1 -> {
                val flag = first as Ref.BooleanRef
                @Suppress("UNCHECKED_CAST")
                val sink = second as Ref.ObjectRef<Any?>
                val node = event as e4.m0_2
                // The caller's flag turns true whenever this function is called at all, whether or
                // not the node qualifies.
                flag.element = true
                return if (node.s && node.q) {
                    // Only a node with both s and q set is examined further. A fresh flag and slot
                    // go to a nested kind-1 function so that the walk below this node records its
                    // own result. If that nested function ran, its stored node replaces this one
                    // in sink.
                    val found = Ref.BooleanRef()
                    val replacement = Ref.ObjectRef<Any?>()
                    s1.j_2.v(node, SwitchingFunction(found, 1, replacement))
                    sink.element = if (found.element) replacement.element as e4.m0_2 else node
                    // After a match the walk stops; a node that does not match has its subtree
                    // skipped, but the walk goes on.
                    x1_2.CancelTraversal
                } else {
                    x1_2.SkipSubtreeAndContinueTraversal
                }
            }
            2 -> {
                val holder = second as f2.o_2
                var result: p_2? = null
                val family = holder.a
                // Only a null family or an f2.b_2 family yields a typeface; any other family
                // leaves result null and ends in the exception below.
                if (family == null || family is f2.b_2) {
                    val weight = holder.b
                    val style = holder.c
                    // Style 0 with weight k_2.f reuses Typeface.DEFAULT. Any other pair creates a
                    // typeface with weight.d as its weight that is italic exactly when style is 1,
                    // so style 0 with another weight gives an upright face.
                    val typeface = if (style == 0 && weight == k_2.f) Typeface.DEFAULT
                    else Typeface.create(Typeface.DEFAULT, weight.d, style == 1)
                    result = p_2(typeface)
                }
                return result ?: throw IllegalStateException("Could not load font")
            }
            3 -> {
                val owner = first as a5.i_2
                val holder = second as f2.o_2
                val result = event as p_2
                // The lock on owner.e makes the choice between b (called with holder and result
                // when result.e is set) and c (called otherwise) atomic with other code holding
                // the same lock.
                synchronized(owner.e as q4.f_2) {
                    if (result.e) {
                        (owner.f as s_2).b(holder, result)
                    } else {
                        (owner.f as s_2).c(holder)
                    }
                }
                return Unit
            }
            4 -> {
                val enabled = first as d1_2
                val owner = second as l_2
                val builder = event as z1.w_2
                // When the flag is true, both bounds come from f4.e_2 on owner with 0 and 1;
                // otherwise both bounds are b0.a_2(4).
                val range = if (enabled.value as Boolean) z1.i_2(f4.e_2(owner, 0), f4.e_2(owner, 1))
                else z1.i_2(b0.a_2(4), b0.a_2(4))
                builder.c(z1.s_2.t, range)
                return Unit
            }
            5 -> {
                val owner = first as c0
                val callback = second as j0_2?
                val payload = event
                // owner.A always runs first; the callback, when not null, then gets the same
                // payload.
                owner.A(payload)
                callback?.a(payload)
                return Unit
            }
            6 -> {
                val owner = first as f2_2
                val incoming = second as Throwable?
                val previous = event as Throwable?
                synchronized(owner.c) {
                    // previous is attached to incoming as a suppressed error only when both exist
                    // and previous is not a CancellationException; incoming is stored even when it
                    // is null.
                    if (incoming != null && previous != null && previous !is CancellationException) {
                        incoming.addSuppressed(previous)
                    }
                    owner.e = incoming
                    // The ShutDown state is sent under the same lock and after owner.e is set, so
                    // code that takes owner.c sees the stored error and the state change together.
                    owner.u.j(null, b2_2.ShutDown)
                }
                return Unit
            }
            7 -> {
                @Suppress("UNCHECKED_CAST")
                val function = first as (Any?) -> Any?
                val replacement = second as d1_2
                val packed = (function(event as n2.c_2) as n2.k_2).a
                val size = (replacement.value as n2.k_2).a
                // x is centred, y takes the whole difference
                val dx = ((size shr 32).toInt() - (packed shr 32).toInt()) / 2
                // With high halves 100 and 60 and low halves 50 and 20, dx is (100 - 60) / 2 = 20
                // and dy is 50 - 20 = 30.
                val dy = (size and 0xffffffffL).toInt() - (packed and 0xffffffffL).toInt()
                // dy is masked to 32 bits so that a negative value does not fill the high half
                // with sign bits; dx goes into the high half.
                return n2.i_2((dy.toLong() and 0xffffffffL) or (dx.toLong() shl 32))
            }
            8 -> {
                val format = first as String
                val target = second as c2.m0_2
                val builder = event as e4.v_2
                // target is wrapped in e4.b0_2 and handed with the format to a.a_2.m; the null and
                // 3582 are passed through as given.
                a.a_2.m(builder, format, null, e4.b0_2(target), 3582)
                return Unit
            }
            9 -> {
                val watcher = first as l.b0_2
                val status = second as z_2
                // watcher.a.c receives status, and watcher.b is set to true before the runnable is
                // built; that runnable (kind 2) later passes the same status to watcher.a.k.
                watcher.a.c(status)
                watcher.b.value = true
                return SwitchingRunnable(watcher, 2, status)
            }
            10 -> {
                val job = first as k1_2
                val ranges = second as z6.r_2
                val symbol = event as m4.c_2
                // job.a(null) runs first, so it has already happened even if h then throws.
                job.a(null)
                (ranges as z6.q_2).h(symbol)
                return Unit
            }
            11 -> {
                val owner = first as q.i_2
                val argument = second as q.j_2
                owner.b(argument)
                return Unit
            }
            12 -> {
                val home = first as b1.i_2
                val view = second as b1.p_2
                val scope = event as s1.f0_2
                // scope.a() runs before d1.d_2.r in both kind 12 and kind 13; the two kinds differ
                // only in passing home itself or owner.c.
                scope.a()
                d1.d_2.r(scope, home, view, 0.0f, null, 60)
                return Unit
            }
            13 -> {
                val owner = first as b1.c0
                val value = second as b1.p_2
                val scope = event as s1.f0_2
                scope.a()
                d1.d_2.r(scope, owner.c, value, 0.0f, null, 60)
                return Unit
            }
            14 -> {
                val owner = first as q.i_2
                val item = second as q.h_2
                owner.b(item)
                return Unit
            }
            15 -> {
                val owner = first as o.a_2
                val item = second as o.g_2
                owner.a.k(item)
                return Unit
            }
            16 -> {
                val owner = first as z1_2
                val handler = second as o.b2_2
                val velocity = event as t_2
                // sign is -1 when velocity.b is set and 1 otherwise. Horizontal handlers build the
                // axis value with 1 and all others with 2, and owner.a receives the signed result
                // together with 1.
                val sign = if (velocity.b) -1.0f else 1.0f
                val value = velocity.a
                val axis = if (handler.d == b1_2.Horizontal) a1.b_2.a(1, value) else a1.b_2.a(2, value)
                owner.a(1, a1.b_2.f(axis, sign))
                return Unit
            }
            17 -> {
                val owner = first as p2_2
                @Suppress("UNCHECKED_CAST")
                val callback = second as (Any?) -> Any?
                val amount = owner.e
                // The accumulated amount is read and reset to zero before the callback runs, so a
                // later call passes only what has built up since.
                owner.e = 0.0f
                callback(amount)
                return Unit
            }
            18 -> {
                val backend = first as q4.c_2
                val spec = second as q4.a_2
                val connection = event as x3.a_2
                // Kinds 18, 19, 20, 23 and 24 share one shape: b.c on the captured object gets the
                // connection and the captured value, and Unit is returned.
                backend.b.c(connection, spec)
                return Unit
            }
            19 -> {
                val backend = first as q4.e_2
                val spec = second as q4.d_2
                val connection = event as x3.a_2
                backend.b.c(connection, spec)
                return Unit
            }
            20 -> {
                val backend = first as q4.i_2
                val spec = second as q4.g_2
                val connection = event as x3.a_2
                backend.b.c(connection, spec)
                return Unit
            }
            21 -> {
                val state = first as i4.c0
                val id = second as String
                val connection = event as x3.a_2
                return connection.L("UPDATE workspec SET state=? WHERE id=?").let { statement ->
                    try {
                        // Parameters are bound by position, state at 1 through l6.c_2.T and id at
                        // 2. The statement is closed in finally even when binding or H throws, and
                        // this kind returns whatever n0.c_2.s gives for the connection.
                        statement.d(1, l6.c_2.T(state))
                        statement.y(2, id)
                        statement.H()
                        n0.c_2.s(connection)
                    } finally {
                        statement.close()
                    }
                }
            }
            22 -> {
                val data = first as i4.g_2
                val id = second as String
                val connection = event as x3.a_2
                connection.L("UPDATE workspec SET output=? WHERE id=?").let { statement ->
                    try {
                        // Here e takes the value before the index, unlike y. The block's Unit
                        // result is dropped, and Unit is returned separately.
                        statement.e(f5.a_2.P(data), 1)
                        statement.y(2, id)
                        statement.H()
                        Unit
                    } finally {
                        statement.close()
                    }
                }
                return Unit
            }
            23 -> {
                val dao = first as q4.r_2
                val list = second as q4.n_2
                val connection = event as x3.a_2
                dao.b.c(connection, list)
                return Unit
            }
            24 -> {
                val sender = first as q4.t_2
                val content = second as q4.s_2
                val connection = event as x3.a_2
                sender.b.c(connection, content)
                return Unit
            }
            25 -> {
                val packet = first as g0_2
                val token = second as w0_2
                val scope = event as v0_2
                // The high 32 bits of the offset become the first int and the low 32 bits the
                // second, the same packing that kind 7 builds.
                val offset = (packet.r.invoke(scope) as n2.i_2).a
                v0_2.q(scope, token, (offset shr 32).toInt(), (offset and 0xffffffffL).toInt(), null, 12)
                return Unit
            }
            26 -> {
                val packet = first as i0_2
                val token = second as w0_2
                val scope = event as v0_2
                // packet.v picks l or i; both receive the token and scope.I applied to r and to s.
                if (packet.v) {
                    v0_2.l(scope, token, scope.I(packet.r), scope.I(packet.s))
                } else {
                    v0_2.i(scope, token, scope.I(packet.r), scope.I(packet.s))
                }
                return Unit
            }
            27 -> {
                val payload = first as v.d_2
                val registration = second as v.e_2
                val completion = Unit
                // payload.r is released with b() and then cleared, and registration.b receives
                // Unit through Q and is then cleared, so a second call finds both null and does
                // nothing more.
                val existingRegistration = payload.r
                if (existingRegistration != null) {
                    existingRegistration.b()
                }
                payload.r = null
                val handle = registration.b
                if (handle != null) {
                    handle.Q(completion)
                }
                registration.b = null
                return completion
            }
            28 -> {
                val status = first as u0_2
                val delegate = second
                // delegate is registered through status.f.i; the returned runnable (kind 5) passes
                // the same object to status.f.k.
                status.f.i(delegate)
                return SwitchingRunnable(status, 5, delegate)
            }
            else -> {
                // Reached by every kind not handled above. The argument must be a Map, and it is
                // passed to u0_2 between owner and streams.
                val owner = first as r0.e_2
                val streams = second as r0.d_2
                val ids = event as Map<*, *>
                return u0_2(owner, ids, streams)
            }
        }
    }
}
