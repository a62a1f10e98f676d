package unnamed

class SequenceIterator<T : Any>(val source: Generator) : Iterator<T> {
    // The last produced value is kept so the next one can be derived from it.
    var nextValue: Any? = null
    // -2: first value pending, -1: next value pending, 0: exhausted, 1: value ready
    var nextState = -2
    fun computeNext() {
        val nextFunction = source.second
        // The first value comes from source.first. Each later one applies source.second to the
        // previous value, and a null result ends the sequence.
        nextValue = if (nextState == -2) (source.first as ValueProvider).getValue() else (nextFunction as Transform).apply(nextValue!!)
        nextState = if (nextValue == null) 0 else 1
    }
    override fun hasNext(): Boolean {
        if (nextState < 0) computeNext()
        return nextState == 1
    }
    override fun next(): T {
        if (nextState < 0) computeNext()
        if (nextState == 0) throw NoSuchElementException()
        val result = nextValue as T
        nextState = -1
        return result
    }
}
