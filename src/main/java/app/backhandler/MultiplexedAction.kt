/*
 * Packs many unrelated small actions into one no-argument function object. The integer kind, fixed
 * at construction, picks one branch of invoke. That branch casts the stored receiver and argument
 * to its own types, then either performs a side effect and returns Unit or returns a value it
 * builds. Most branches touch only the objects they were given. The network branch also changes
 * process-wide shared connectivity state under that state's lock.
 */
package app.backhandler

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import app.function.NullaryFunction
import app.function.UnaryFunction
import app.normenia.StatusHolder
import atomic.AtomicCounter
import bridge.ComposeBridge
import bridge.ComposeOwner
import bridge.ComposeValue
import collection.MapLike
import constraints.Listener
import constraints.ListenerOwner
import content.ContentValue
import content.Named
import content.ReadLambda
import content.SourceKind
import inspection.ResultList
import inspection.ScopeHolder
import inspection.SlotPosition
import keys.KeyBuilder
import keys.KeyNode
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.internal.EnumSerializer
import kotlinx.serialization.internal.ObjectSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.internal.JsonNamesMapKt
import layout.LayoutScope
import layout.ResultHolderKt
import locals.UnitHolder
import logging.UnitLog
import lookup.ResultKey
import lookup.ResultLookup
import network.ConnectivityShared
import network.NetworkConstraintLog
import nodes.ResultHolder
import nodes.ResultStore
import ranges.ValueRange
import refs.ItemRef
import runtime.BlockState
import runtime.ItemTable
import runtime.LongState
import runtime.MutableState
import runtime.PendingAction
import runtime.SlotMath
import runtime.StateValue
import sinks.ValueSink
import tags.NamedTag
import tasks.CancelRunnable
import tree.TreeSupport
import valuekeys.ValueKey
import values.ValueResult
import values.ValueState
import work.ExecutorSupport
import work.WorkManagerRunner
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Each call to invoke re-runs the same branch. A receiver or argument of the wrong type for that
 * branch throws ClassCastException at the cast.
 */
class MultiplexedAction(
    val receiver: Any?,
    val kind: Int,
    val argument: Any?
) : NullaryFunction {

    override fun invoke(): Any? = when (kind) {
        // Replaces the target's callback with the argument; a null argument clears it.
        0 -> {
            val target = receiver as ItemRefLambda
            val callback = argument as NullaryFunction?
            target.callback = callback
            Unit
        }
        1 -> {
            val itemRef = receiver as ItemRef
            val action = argument as PendingAction
            // The action runs only while the counter reads zero; any other count makes this call
            // do nothing.
            if ((itemRef.counter as AtomicCounter).get() == 0) {
                action.invoke()
            }
            Unit
        }
        2 -> {
            val map = receiver as MapLike
            val block = argument as BlockState
            val group = map.elements
            val control = map.metadata
            // Only words 0 through size minus 2 are read, so fewer than two control words add
            // nothing. With three words, lastSlot is 1: word 0 covers indices 0 to 7 and word 1
            // covers 8 to 14.
            val lastSlot = control.size - 2

            // Visits every occupied slot; each control word holds eight one-byte slot states.
            if (lastSlot >= 0) {
                var i = 0

                while (true) {
                    var word = control[i]
                    // A byte keeps its high bit here only if its own high bit is set and its
                    // lowest bit is clear. A word equal to the full mask is skipped whole, and any
                    // byte below 128 forces a per-byte scan.
                    val specialMask = (word.inv() shl 7) and word and -9187201950435737472L

                    if (specialMask != -9187201950435737472L) {
                        // Negative only while i is before lastSlot, so slotCount is 8 for full words
                        // and 7 for the final word, which skips its last byte.
                        val bits = (i - lastSlot).inv()
                        val slotCount = 8 - (bits ushr 31)

                        var j = 0
                        while (j < slotCount) {
                            val slotUsed = word and 0xFFL
                            // A low byte below 128 marks an occupied slot. The word then shifts
                            // right by eight to bring the next slot's byte down.
                            if (slotUsed < 128L) {
                                // The index is the word index times eight plus the byte position;
                                // word 1, byte 3 gives element 11.
                                val idx = (i shl 3) + j
                                block.add(group[idx])
                            }
                            word = word shr 8
                            j++
                        }
                        // Only the final word has fewer than eight slots, so this ends the scan
                        // after it. If the final word was skipped, the lastSlot check below stops
                        // the loop instead.
                        if (slotCount != 8) {
                            break
                        }
                    }

                    if (i == lastSlot) {
                        break
                    }
                    i++
                }
            }
            Unit
        }
        3 -> {
            val lambdaState = receiver as MutableState<*>
            val longState = argument as LongState
            // The lambda is read at call time, so replacing the state's value changes what gets
            // stored. toLong drops any fraction: 2.9 becomes 2.
            val currentLambda = lambdaState.value as NullaryFunction
            val number = currentLambda.invoke() as Number
            longState.setLongValue(number.toLong())
            Unit
        }
        4 -> {
            val skipNext = receiver as MutableState<Boolean>
            val callbackState = argument as MutableState<*>
            // The flag suppresses one callback only. A set flag skips this call, and the flag is
            // left false either way, so the next call runs the callback.
            if (!skipNext.value) {
                val callback = callbackState.value as NullaryFunction
                callback.invoke()
            }
            skipNext.value = false
            Unit
        }
        // Kinds 5 to 9 return whatever the static helper returns, not Unit.
        5 -> SealedClassSerializer.b(
            receiver as String,
            argument as SealedClassSerializer<*>
        )
        6 -> EnumSerializer.a(
            receiver as EnumSerializer<*>,
            argument as String
        )
        7 -> ObjectSerializer.a(
            receiver as String,
            argument as ObjectSerializer<*>
        )
        8 -> JsonNamesMapKt.a(
            receiver as SerialDescriptor,
            argument as Json
        )
        9 -> JsonNamesMapKt.b(
            receiver as SerialDescriptor,
            argument as JsonNamingStrategy
        )
        10 -> {
            val sink = receiver as ValueSink
            val value = argument
            // The argument is forwarded as is, including null.
            sink.accept(value)
            Unit
        }
        11 -> {
            val connectivityConstraint = receiver as ConnectivityConstraint
            val connectivityManager = argument as ConnectivityManager
            // The lock keeps the removal and the emptiness check atomic for everyone sharing the
            // set. Only when the set becomes empty is the shared callback unregistered and the
            // cached latest state cleared together with its flag.
            synchronized(ConnectivityShared.lock) {
                val callbacks = ConnectivityShared.callbacks
                callbacks.remove(connectivityConstraint)
                if (callbacks.isEmpty()) {
                    UnitLog.get().debug(NetworkConstraintLog.TAG, "NetworkRequestConstraintController unregister shared callback")
                    connectivityManager.unregisterNetworkCallback(ConnectivityShared.networkCallback)
                    ConnectivityShared.isRegistered = false
                    ConnectivityShared.latestState = null
                    ConnectivityShared.hasLatestState = false
                }
            }
            Unit
        }
        12 -> {
            val store = receiver as ResultStore
            val scope = argument as LayoutScope?
            val drawScope = scope!!.drawScope
            store.outline = store.shape.createOutline(
                drawScope.size(),
                scope.getLayoutDirection(),
                scope
            )
            Unit
        }
        13 -> {
            val ref = receiver as Ref.ObjectRef<Any?>
            val holder = argument as ResultHolder
            // The caller reads the result from ref.element, since this branch returns Unit.
            ref.element = ResultHolderKt.currentValueOf(holder, UnitHolder.local)
            Unit
        }
        14 -> {
            val owner = receiver as ListenerOwner
            val listener = argument as Listener
            val clients = owner.tracker
            synchronized(clients.lock) {
                // Tracking stops only if this call really removed the listener and left the set
                // empty.
                val removed = clients.listeners.remove(listener)
                if (removed && clients.listeners.isEmpty()) {
                    clients.stopTracking()
                }
            }
            Unit
        }
        15 -> {
            val runner = receiver as WorkManagerRunner
            val id = argument as UUID
            val workDatabase = runner.workDatabase
            val runnable: Runnable = CancelRunnable(runner, 5, id)
            // If run throws, setTransactionSuccessful is skipped and endTransaction rolls back.
            // The exception then escapes before scheduling happens.
            workDatabase.beginTransaction()
            try {
                runnable.run()
                workDatabase.setTransactionSuccessful()
            } finally {
                workDatabase.endTransaction()
            }
            // Scheduling happens only after the transaction has committed.
            ExecutorSupport.schedule(runner.configuration, runner.workDatabase, runner.schedulers)
            Unit
        }
        16 -> {
            val holder = receiver as ScopeHolder
            val target = argument
            val composition = holder.composition
            val table = composition.slotTable
            val reader = table.openReader()
            var groupStart: SlotPosition? = null
            // Finds the first group whose key, or one of whose slots, refers to the target.
            try {
                var findGroupSlotIndex = 0

                search@ while (true) {
                    val groupCount = table.groupsSize
                    // Reset on every pass, so running past the last group leaves no match.
                    groupStart = null
                    if (findGroupSlotIndex >= groupCount) {
                        break
                    }
                    // A key match records the group with a null slot; a slot match records both
                    // group and slot.
                    if (reader.hasObjectKey(findGroupSlotIndex)) {
                        val group = reader.objectKey(findGroupSlotIndex)
                        // A match is the target itself, or an ItemTable whose key is the target,
                        // compared by identity.
                        if (group === target || (group as? ItemTable)?.key === target) {
                            groupStart = SlotPosition(findGroupSlotIndex, null)
                            break
                        }
                    }

                    val groups = reader.groups
                    val dataStart = SlotMath.dataAnchor(groups, findGroupSlotIndex)
                    val next = findGroupSlotIndex + 1
                    // Each group is five ints in groups. This group's slots end at the value at
                    // offset 4 of the next group's record, or at slotsSize for the last group, and
                    // subtracting dataStart gives the count.
                    val slotCount = (if (next < reader.groupsSize) groups[next * 5 + 4] else reader.slotsSize) - dataStart
                    var slot = 0
                    while (slot < slotCount) {
                        val value = reader.groupSlot(findGroupSlotIndex, slot)
                        if (value === target || (value as? ItemTable)?.key === target) {
                            groupStart = SlotPosition(findGroupSlotIndex, slot)
                            break@search
                        }
                        slot++
                    }
                    findGroupSlotIndex = next
                }
            } finally {
                // The reader is closed even if the search throws.
                reader.close()
            }

            // A match builds a path with a fresh reader and appends the composition's current
            // path. No match gives an empty list, still wrapped in ResultList.
            val list: List<*> = if (groupStart != null) {
                val groupIndex = groupStart.group
                val dataIndex = groupStart.slot
                val reader2 = table.openReader()
                val col: ArrayList<Any?> = try {
                    TreeSupport.buildPath(reader2, groupIndex, dataIndex)
                } finally {
                    reader2.close()
                }
                col + composition.currentPath()
            } else {
                emptyList<Any?>()
            }
            ResultList(list)
        }
        // Builds a result with an empty map; a null key is passed through unchanged.
        17 -> {
            val lookup = receiver as ResultLookup
            val key = argument as ResultKey?
            ValueResult(lookup, emptyMap(), key)
        }
        18 -> {
            val node = receiver as StateValue
            val holder = argument as ComposeOwner
            val stateRecord = node.value as ComposeBridge
            // The owner's source state must hold a ValueState whose value is a ValueRange, or the
            // casts throw.
            val key = (holder.source.state as ValueState).value as ValueRange
            ComposeValue(holder, stateRecord, ValueKey(key, stateRecord))
        }
        19 -> {
            // With no key node, the argument is returned unchanged.
            val keyNode = receiver as KeyNode?
            var token = argument as ContentValue?
            if (keyNode != null) {
                val pendingOps = keyNode.transforms
                // Transforms run in list order on one builder seeded with the node's value, so
                // each later transform sees the earlier edits. With no transforms the value is
                // kept, but it is still written back.
                val newChild = if (pendingOps.isEmpty()) {
                    keyNode.value
                } else {
                    val keyBuilder = KeyBuilder(keyNode.value)
                    val pendingLength = pendingOps.size
                    for (i in 0 until pendingLength) {
                        val transform = pendingOps.get(i) as UnaryFunction
                        transform.invoke(keyBuilder)
                    }
                    keyBuilder.value
                }
                keyNode.value = newChild

                // A null result leaves the node's value null, and the original argument is
                // returned instead.
                if (newChild != null) {
                    token = newChild
                }
            }
            token
        }
        20 -> {
            val readLambda = receiver as ReadLambda
            val tag = argument as NamedTag?
            val name = readLambda.source as SourceKind
            // Only a Named source hands its name on. A null tag then throws, because only
            // IllegalArgumentException is caught.
            if (name is Named) {
                try {
                    tag!!.accept(name.name)
                } catch (_: IllegalArgumentException) {
                }
            }
            Unit
        }
        else -> {
            // Every kind not listed above, including negative kinds and kinds above 20, launches
            // the intent.
            val intent = receiver as Intent
            val context = argument as Context?
            try {
                // NEW_TASK lets the activity start from a context that is not an activity. The
                // flag is added to the caller's own intent object.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context!!.startActivity(intent)
                // The status is updated only if startActivity returns normally. Any exception,
                // including one from a null context, is printed and swallowed.
                val statusHolder = StatusHolder.current
                statusHolder.update(null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Unit
        }
    }

    // The key node is accepted but not used.
    constructor(keyNode: KeyNode?, source: ReadLambda?, tag: NamedTag?) : this(source, 20, tag)
}
