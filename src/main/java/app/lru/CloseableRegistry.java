/*
 * Keeps registered entries in an ItemHolder; releaseAll closes every AutoCloseable item inside
 * each ItemList stored as a value, then clears the holder.
 */
package app.lru;

import collection.ItemHolder;
import collection.ItemList;

public final class CloseableRegistry implements Releasable {
    public final ItemHolder entries = new ItemHolder();
    public boolean open = true;
    public boolean closed;
    public boolean dirty;

    public final void releaseAll() {
        ItemHolder itemHolder = this.entries;
        Object[] values = itemHolder.values;
        long[] metadata = itemHolder.metadata;
        // With fewer than two metadata words, lastGroup is negative and the scan is skipped, but
        // the holder is still cleared.
        int lastGroup = metadata.length - 2;
        if (lastGroup >= 0) {
            int group = 0;
            // Each metadata word holds eight slot bytes; a byte below 0x80 marks an occupied slot
            while (true) {
                long word = metadata[group];
                // The test fails only when every byte of the word has its high bit set and its
                // lowest bit clear; such a group has no byte below 128, so it is skipped.
                if ((~word << 7 & word & 0x80808080_80808080L) != -9187201950435737472L) {
                    // For a group below lastGroup this gives 8, and for group equal to lastGroup
                    // ~0 >>> 31 is 1, so only 7 slots are scanned.
                    int slotCount = 8 - (~(group - lastGroup) >>> 31);
                    for (int slot = 0; slot < slotCount; slot++) {
                        if ((word & 0xFFL) < 128L) {
                            Object value = values[(group << 3) + slot];
                            if (value instanceof ItemList) {
                                ItemList itemList = (ItemList) value;
                                Object[] items = itemList.items;
                                int size = itemList.size;
                                for (int i = 0; i < size; ++i) {
                                    Object item = items[i];
                                    if (item instanceof AutoCloseable) {
                                        try {
                                            ((AutoCloseable) item).close();
                                        } catch (Exception e) {
                                            // A failing close stops the scan and skips clear(),
                                            // leaving the holder filled.
                                            throw new RuntimeException(e);
                                        }
                                    }
                                }
                            }
                        }
                        word >>= 8;
                    }
                    if (slotCount != 8) {
                        break;
                    }
                }
                if (group == lastGroup) break;
                ++group;
            }
        }
        itemHolder.clear();
    }
}
