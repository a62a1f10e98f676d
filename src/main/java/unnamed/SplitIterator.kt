/*
 * Lazily yields the index ranges between successive matches of source.nextMatch in source.input,
 * starting at the clamped startIndex. computeNext prepares one range ahead and next hands it out,
 * resetting state to -1. With a positive limit, the limit-th range takes the rest of the input,
 * and when no match remains, the final range also runs to the end; a searchIndex of -1 then ends
 * the sequence.
 */
package unnamed

class SplitIterator(val source: SplitSequence) : Iterator<IntRange> {
    /**
     * State -1 means a range is pending, 0 means exhausted, and 1 means a range is ready.
     */
    var state = -1
    var currentRange: IntRange? = null
    var nextStart: Int
    var searchIndex: Int
    var matchCount = 0
    init { val start = source.startIndex.coerceIn(0, source.input.length); searchIndex = start; nextStart = start }
    fun computeNext() {
        if (searchIndex < 0) { state = 0; currentRange = null }
        else {
            val input = source.input
            if (source.limit > 0 && ++matchCount >= source.limit || searchIndex > input.length) { currentRange = nextStart..input.lastIndex; searchIndex = -1 }
            else {
                val match = source.nextMatch.apply(input, searchIndex)
                // An empty match advances the search by one so it does not repeat.
                if (match != null) { val index = match.first; val length = match.second; currentRange = nextStart until index; nextStart = index + length; searchIndex = nextStart + (if (length == 0) 1 else 0) }
                else { currentRange = nextStart..input.lastIndex; searchIndex = -1 }
            }
            state = 1
        }
    }
    override fun hasNext(): Boolean { if (state == -1) computeNext(); return state == 1 }
    override fun next(): IntRange { if (state == -1) computeNext(); if (state == 0) throw NoSuchElementException(); val result = currentRange as IntRange; currentRange = null; state = -1; return result }
}
