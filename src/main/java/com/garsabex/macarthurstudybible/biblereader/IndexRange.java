/*
 * Holds an inclusive pair of integer indexes and answers length, overlap and next-position
 * questions about it. The constructor clamps a negative start to zero, and an end given below the
 * start falls back to the clamped start, so (3,1) becomes {3,3} and (-2,5) becomes {0,5}.
 */
package com.garsabex.macarthurstudybible.biblereader;

public class IndexRange {
    private int start;
    private int end;

    public IndexRange(int startindex, int endindex) {
        start = startindex;
        end = endindex;
        if (start < 0)
            start = 0;
        if (endindex < startindex)
            end = start;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * Returns the smaller of end and limit.
     */
    public int getEndIfLessThan(int limit) {
        return end < limit ? end : limit;
    }

    public int getNextStart() {
        return end + 1;
    }

    /**
     * Both this and getNextStart return the index just past the inclusive end, so {2,4} gives 5.
     */
    public int getExclusiveEnd() {
        return end + 1;
    }

    /**
     * Counts both ends, so {2,4} has length 3.
     */
    public int length() {
        return end - start + 1;
    }

    /**
     * True when the ranges share at least one index: either end of irng lies inside this range, or
     * irng covers it. Ends are inclusive, so {1,3} and {3,5} overlap.
     */
    public boolean overlaps(IndexRange irng) {
        int istart = irng.start;
        int iend = irng.end;
        boolean overlapstart = istart <= end && istart >= start;
        boolean overlapend = iend >= start && iend <= end;
        return overlapstart || overlapend || (istart <= start && iend >= end);
    }

    @Override
    public String toString() {
        return "{" + start + "," + end + "}";
    }
}
