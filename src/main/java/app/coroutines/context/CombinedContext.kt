/*
 * Stores a coroutine context as a left-leaning chain: each node holds one element plus the context
 * to its left, and the leftmost end is a non-combined context. Lookups walk from the newest
 * element leftward. plus folds another context in, removing each added element's key first so that
 * no key appears twice. minusKey rebuilds only the nodes up to the removed element. Equality
 * compares sizes, then looks up each element by key.
 */
package app.coroutines.context

import java.io.Serializable

class CombinedContext(
    @JvmField val element: CoroutineContext.Element,
    @JvmField val left: CoroutineContext
) : CoroutineContext, Serializable {
    /**
     * The head element is checked before anything to its left, so the newest element for a key
     * wins; the loop walks long chains without recursion.
     */
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        var cur = this
        while (true) {
            val e = cur.element[key]
            if (e != null) return e
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R {
        // Folds the left part first and applies this element last, so elements are visited oldest
        // to newest; for example, [A, B] with C added folds A, then B, then C.
        return operation(left.fold(initial, operation), element)
    }

    override fun plus(context: CoroutineContext): CoroutineContext {
        if (context === EmptyContext) return this
        // Each added element is first removed by key from the accumulator. If nothing else is
        // left, the element stands alone; otherwise it becomes the new head, so a re-added key
        // moves to the newest position.
        return context.fold(this as CoroutineContext) { acc, added ->
            val removed = acc.minusKey(added.key)
            if (removed === EmptyContext) added else CombinedContext(added, removed)
        }
    }

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        // If the head matches the key, the rest of the chain is returned unchanged.
        element[key]?.let {
            return left
        }
        val newLeft = left.minusKey(key)
        return when {
            // Returning this when nothing was removed keeps identity for === checks; an empty left
            // collapses the node to its lone element.
            newLeft === left -> this
            newLeft === EmptyContext -> element
            else -> CombinedContext(element, newLeft)
        }
    }

    private fun size(): Int {
        var cur = this
        // Counting starts at 2 because the innermost node holds its own element and a non-combined
        // left end; for example, a chain of three nodes gives 4.
        var size = 2
        while (true) {
            cur = cur.left as? CombinedContext ?: return size
            size++
        }
    }

    private fun contains(element: CoroutineContext.Element): Boolean =
        get(element.key) == element

    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context
        while (true) {
            if (!contains(cur.element)) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return contains(next as CoroutineContext.Element)
            }
        }
    }

    override fun equals(other: Any?): Boolean =
        this === other || other is CombinedContext && other.size() == size() && other.containsAll(this)

    /**
     * Sums the element hashes recursively, so order does not change the result, which matches
     * equals.
     */
    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun toString(): String =
        "[" + fold("") { acc: String, element: CoroutineContext.Element -> if (acc.isEmpty()) element.toString() else "$acc, $element" } + "]"
}
