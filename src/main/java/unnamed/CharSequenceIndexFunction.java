/*
 * Adapts y2.E to BinaryFunction: apply takes a char sequence and a start index and passes them,
 * with the needle chars and ignoreCase, to y2.E. A non-negative result is wrapped in a U1 with 1.
 */
package unnamed;

public final class CharSequenceIndexFunction extends FunctionBase implements BinaryFunction {
    public final boolean ignoreCase;
    public final char[] needle;

    public CharSequenceIndexFunction(char[] cArr, boolean z) {
        this.needle = cArr;
        this.ignoreCase = z;
    }

    @Override
    public final Object apply(Object obj, Object startIndex) {
        CharSequence charSequence = (CharSequence) obj;
        int intValue = ((Number) startIndex).intValue();
        int indexOfAny = y2.E(charSequence, this.needle, intValue, this.ignoreCase);
        // A negative index yields null.
        if (indexOfAny < 0) {
            return null;
        }
        return new U1(Integer.valueOf(indexOfAny), 1);
    }
}
