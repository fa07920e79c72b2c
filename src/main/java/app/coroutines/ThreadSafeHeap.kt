/*
 * Keeps DoubleFlagHolder nodes in an array-backed binary min-heap, where the parent of slot i is
 * (i - 1) / 2 and its children are 2i + 1 and 2i + 2. Each node stores its slot in index and its
 * heap in owner, and swap keeps index current so removeAtIndex can take out any node directly. The
 * count lives in a volatile field that add and removeAtIndex change through the companion's
 * sizeUpdater.
 */
package app.coroutines

import app.coroutines.core.DoubleFlagHolder
import app.coroutines.core.HolderHeap
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

open class ThreadSafeHeap {

    private val size: Int
        get() = sizeUpdater.get(this)
    @Volatile private var `_size$volatile`: Int = 0

    private var nodes: Array<DoubleFlagHolder?>? = null

    fun add(node: DoubleFlagHolder) {
        // The cast throws ClassCastException unless this heap is also a HolderHeap.
        node.owner = this as HolderHeap
        // The array starts with 4 slots and doubles when full, so adding a fifth node grows it to
        // 8.
        val heap = nodes ?: Array<DoubleFlagHolder?>(4) { null }.also { nodes = it }
        if (size >= heap.size) nodes = heap.copyOf(size * 2)
        nodes!![size] = node
        node.index = size
        sizeUpdater.incrementAndGet(this)
        siftUp(size - 1)
    }

    /**
     * Removes the element at given [index].
     * @param index [index] must be in range `[0..size)`
     */
    fun removeAtIndex(index: Int): DoubleFlagHolder {
        val heap = nodes!!
        sizeUpdater.decrementAndGet(this)
        // After the decrement, size names the last occupied slot. That last node fills the gap and
        // then sifts up or down, because it may be smaller than its new parent or larger than its
        // children.
        if (index < size) {
            swap(index, size)
            val parentIndex = (index - 1) / 2
            if (index > 0 && heap[index]!! < heap[parentIndex]!!) {
                swap(index, parentIndex)
                siftUp(parentIndex)
            } else {
                siftDown(index)
            }
        }
        // clear reference to the removed item (GC!), clear index
        return heap[size]!!.apply {
            owner = null
            this.index = -1
            heap[size] = null
        }
    }

    fun siftUp(index: Int) {
        var idx = index
        while (idx > 0) {
            val heap = nodes!!
            val parentIndex = (idx - 1) / 2
            // Stops once the parent is not greater, so equal keys never swap.
            if (heap[parentIndex]!! <= heap[idx]!!) break
            swap(idx, parentIndex)
            idx = parentIndex
        }
    }

    private fun siftDown(index: Int) {
        var idx = index
        while (true) {
            val left = 2 * idx + 1
            if (left >= size) break
            val heap = nodes!!
            val right = left + 1
            // Takes the smaller child, preferring left on ties, so the swap leaves the parent no
            // greater than both children.
            val minChildIndex = if (right < size && heap[right]!! < heap[left]!!) {
                right
            } else {
                left
            }
            if (heap[idx]!! <= heap[minChildIndex]!!) break
            swap(idx, minChildIndex)
            idx = minChildIndex
        }
    }

    fun swap(i: Int, j: Int) {
        val heap = nodes!!
        val nodeI = heap[i]!!
        val nodeJ = heap[j]!!
        heap[i] = nodeJ
        heap[j] = nodeI
        nodeI.index = j
        nodeJ.index = i
    }

    companion object {
        @JvmField
        val sizeUpdater: AtomicIntegerFieldUpdater<ThreadSafeHeap> =
            AtomicIntegerFieldUpdater.newUpdater(ThreadSafeHeap::class.java, "_size\$volatile")
    }
}
