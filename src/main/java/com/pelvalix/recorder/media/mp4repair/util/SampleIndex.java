/*
 * Maps sample numbers to a file offset, size and time in a SparseArray. addEntry replaces any
 * entry with the same number and, like setSorted, returns this for chaining. getEntry returns null
 * for an absent number. The sorted flag is only stored and is never checked against the entries.
 */
package com.pelvalix.recorder.media.mp4repair.util;

import android.util.SparseArray;

public class SampleIndex {

    SparseArray<Entry> entries;
    private boolean sorted = false;

    public SampleIndex() {
        entries = new SparseArray<>();
    }

    public SampleIndex addEntry(int sampleIndex, long offset, int size, long timeUs) {
        entries.put(sampleIndex, new Entry(offset, size, timeUs));
        return this;
    }

    public Entry getEntry(int sampleIndex) {
        return entries.get(sampleIndex);
    }

    public SampleIndex setSorted(boolean sorted) {
        this.sorted = sorted;
        return this;
    }

    public boolean isSorted() {
        return sorted;
    }

    public class Entry {
        public long offset;
        public int size;
        public long timeUs;

        Entry(long offset, int size, long timeUs) {
            this.offset = offset;
            this.size = size;
            this.timeUs = timeUs;
        }
    }
}
