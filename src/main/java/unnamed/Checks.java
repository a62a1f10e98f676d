/*
 * Static helpers used across the program: null checks that throw NullPointerException with this
 * class's frames trimmed from the trace, readers for a size-prefixed Parcel field layout, varint
 * and CRC32 helpers, small set and list builders, and stream and file reading. The Parcel readers
 * share one protocol. readObjectHeader returns an object's end position. Field readers get each
 * field's size from readHeaderSize, then either require a fixed size or jump past the field.
 * checkNoOverread finally confirms the position landed exactly on the end.
 */
package unnamed;

import kotlin.text.Charsets;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.zip.CRC32;

public abstract class Checks {
    public static final int[] EMPTY_INTS;
    public static final Object[] EMPTY_OBJECTS;
    /**
     * Static initialiser sets this to name "CLIENT_TELEMETRY" with version 1, and it is the only
     * entry of FEATURES.
     */
    public static final NamedVersion TELEMETRY_FEATURE;
    public static final NamedVersion[] FEATURES;
    public static final Object LOCK;
    public static boolean warned;
    public static int flags;

    /**
     * Drops every frame up to and including the last one whose class is Checks, so the trace
     * starts at the caller. With frames [Checks, Checks, App] the last match is index 1 and the
     * trace becomes [App]. With no match, i stays -1, start is 0 and the trace is kept whole.
     */
    public static void trimStackTrace(RuntimeException e) {
        String name = Checks.class.getName();
        StackTraceElement[] stack = e.getStackTrace();
        int len = stack.length;
        int i = -1;
        for (int j = 0; j < len; j++) {
            if (name.equals(stack[j].getClassName())) {
                i = j;
            }
        }
        int start = i + 1;
        e.setStackTrace(Arrays.copyOfRange(stack, start, len));
    }

    public static Set singletonSet(Object element) {
        Set s = Collections.singleton(element);
        requireNonNullNamed(s, "singleton(...)");
        return s;
    }

    /**
     * Zero elements give the shared empty set and one gives an immutable singleton. More go into a
     * LinkedHashSet presized by mapCapacity, which keeps first-seen order and drops duplicates.
     */
    public static Set setOf(Object... elements) {
        int n = elements.length;
        if (n > 0) {
            int size = elements.length;
            if (size == 0) {
                return Collections.EMPTY_SET;
            }
            if (size != 1) {
                int cap = mapCapacity(elements.length);
                LinkedHashSet target = new LinkedHashSet(cap);
                int len = elements.length;
                for (int i = 0; i < len; i++) {
                    target.add(elements[i]);
                }
                return target;
            }
            return singletonSet(elements[0]);
        }
        return Collections.EMPTY_SET;
    }

    /** A hash table capacity that holds expectedSize entries without growing. */
    public static int mapCapacity(int expectedSize) {
        // Sizes below 3 get one extra slot (2 gives 3). Larger ones divide by the 0.75 load factor
        // and add 1 (6 gives 9). Sizes of 2^30 and above cap at Integer.MAX_VALUE.
        return expectedSize < 3 ? expectedSize + 1 : expectedSize < (1 << 30) ? (int) (expectedSize / 0.75f + 1.0f) : Integer.MAX_VALUE;
    }

    /**
     * Skips a field whose contents are not needed. readHeaderSize may consume an int for the size,
     * and the position then advances by exactly that size.
     */
    public static void skipField(Parcel parcel, int startPosition) {
        int i = readHeaderSize(parcel, startPosition);
        parcel.setDataPosition(parcel.dataPosition() + i);
    }

    public static byte[] decodeUrlSafeBase64(String value) {
        int[] table = Base64.decodeTable;
        // Maps the standard Base64 alphabet's '+' and '/' to the URL-safe '-' and '_' before
        // decoding, so input in either alphabet is accepted.
        String normalized = value.replace('+', '-');
        requireNonNullNamed(normalized, "replace(...)");
        String unicodeSafe = normalized.replace('/', '_');
        requireNonNullNamed(unicodeSafe, "replace(...)");
        return Base64.decode(unicodeSafe);
    }

    public static void throwUninitialized(String propertyName) {
        String message = "lateinit property " + propertyName + " has not been initialized";
        ParcelException e = new ParcelException(message);
        trimStackTrace(e);
        throw e;
    }

    /**
     * readHeaderSize may consume a second int, so start is taken only after it. The low 16 bits of
     * the header must equal 20293. end is rejected if adding size wrapped below start or ran past
     * the parcel's data, so the returned end can be passed to checkNoOverread.
     */
    public static int readObjectHeader(Parcel parcel) {
        int header = parcel.readInt();
        int size = readHeaderSize(parcel, header);
        int start = parcel.dataPosition();
        if ((char) header != 20293) {
            throw new ParcelException("Expected object header. Got 0x".concat(String.valueOf(Integer.toHexString(header))), parcel);
        }
        int end = start + size;
        if (end < start || end > parcel.dataSize()) {
            throw new ParcelException("Size read is invalid start=" + start + " end=" + end, parcel);
        }
        return end;
    }

    public static void expectSize(Parcel parcel, int startPosition, int expected) {
        int size = readHeaderSize(parcel, startPosition);
        if (size != expected) {
            throw new ParcelException("Expected size " + expected + " got " + size + " (0x" + Integer.toHexString(size) + ")", parcel);
        }
    }

    /**
     * find(start) searches from that index onward. A null result means no match rather than an
     * error.
     */
    public static final MatchHolder findMatch(Matcher matcher, int start, CharSequence input) {
        if (matcher.find(start)) {
            return new MatchHolder(matcher, input);
        }
        return null;
    }

    public static boolean equalsNullable(Object a, Object b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    /**
     * Searches only the first size elements, which must be sorted ascending. A miss returns the
     * bitwise complement of the insertion point: for [1,3,5] and key 4, lo moves to 2 and hi drops
     * to 1, giving ~2 = -3.
     */
    public static int binarySearchInts(int[] array, int size, int key) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int midVal = array[mid];
            if (midVal < key) {
                lo = mid + 1;
            } else if (midVal <= key) {
                return mid;
            } else {
                hi = mid - 1;
            }
        }
        return ~lo;
    }

    /**
     * Throws unless the calling thread's looper is the handler's looper. A thread without a looper
     * is reported as "null current looper".
     */
    public static void checkLooper(Handler handler) {
        Looper current = Looper.myLooper();
        if (current != handler.getLooper()) {
            String currentName;
            if (current != null) {
                currentName = current.getThread().getName();
            } else {
                currentName = "null current looper";
            }
            String handlerName = handler.getLooper().getThread().getName();
            throw new IllegalStateException("Must be called on " + handlerName + " thread, but got " + currentName + ".");
        }
    }

    public static void requireNonNullSimple(Object value) {
        if (value == null) {
            NullPointerException e = new NullPointerException();
            trimStackTrace(e);
            throw e;
        }
    }

    public static void requireNonNullWithTrace(Object value, String message) {
        if (value == null) {
            NullPointerException e = new NullPointerException(message);
            trimStackTrace(e);
            throw e;
        }
    }

    public static void requireNonNullReference(Object value) {
        if (value == null) {
            throw new NullPointerException("null reference");
        }
    }

    public static void requireNonNullMessage(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }

    public static void requireNonNullNamed(Object value, String name) {
        if (value == null) {
            NullPointerException e = new NullPointerException(name.concat(" must not be null"));
            trimStackTrace(e);
            throw e;
        }
    }

    /**
     * On null, walks the current stack to the first Checks frame, then past all consecutive Checks
     * frames. The frame after them names the calling method in the message.
     */
    public static void requireNonNullParam(Object value, String paramName) {
        if (value == null) {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            String name = Checks.class.getName();
            int i = 0;
            while (!stack[i].getClassName().equals(name)) {
                i++;
            }
            while (stack[i].getClassName().equals(name)) {
                i++;
            }
            StackTraceElement caller = stack[i];
            String message = "Parameter specified as non-null is null: method " + caller.getClassName() + "." + caller.getMethodName() + ", parameter " + paramName;
            NullPointerException e = new NullPointerException(message);
            trimStackTrace(e);
            throw e;
        }
    }

    /**
     * A size of 0 means the field is absent: null is returned and nothing more is read. Otherwise
     * the position is set to start+size after the creator reads, so bytes the creator did not
     * consume are skipped. The same rule holds in readStringField and readTypedArray.
     */
    public static Parcelable readParcelable(Parcel parcel, int startPosition, Parcelable.Creator creator) {
        int size = readHeaderSize(parcel, startPosition);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        Parcelable result = (Parcelable) creator.createFromParcel(parcel);
        parcel.setDataPosition(start + size);
        return result;
    }

    public static String readStringField(Parcel parcel, int startPosition) {
        int size = readHeaderSize(parcel, startPosition);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        String result = parcel.readString();
        parcel.setDataPosition(start + size);
        return result;
    }

    public static Object[] readTypedArray(Parcel parcel, int startPosition, Parcelable.Creator creator) {
        int size = readHeaderSize(parcel, startPosition);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        Object[] result = parcel.createTypedArray(creator);
        parcel.setDataPosition(start + size);
        return result;
    }

    /**
     * Only a 0 byte at i followed by a byte whose unsigned value is below 16 is accepted. Anything
     * else throws ApiError. size is set to -1 and value to the second byte.
     */
    public static VarintResult readSmallVarint(byte[] bytes, int i) throws ApiError {
        if (bytes[i] != 0) {
            throw new ApiError();
        }
        byte value = bytes[i + 1];
        int flagValue = value & 0xFF;
        if (flagValue >= 16) {
            throw new ApiError();
        }
        VarintResult result = new VarintResult();
        result.size = -1L;
        result.value = value;
        return result;
    }

    /**
     * Each byte adds its low 7 bits at the next 7-bit position while bit 128 marks a following
     * byte. Bytes 0xAC 0x02 give 44 | (2 << 7) = 300. A tenth byte, or any continuation byte equal
     * to 0, throws VarintOverflowException. End of stream throws EOFException.
     */
    public static long readVarint(InputStream stream) throws IOException {
        int b = stream.read();
        if (b == -1) {
            throw new EOFException();
        }
        long result = b & 127;
        int shift = 0;
        while ((b & 128) != 0) {
            shift++;
            if (shift >= 9) {
                throw new VarintOverflowException();
            }
            b = stream.read();
            if (b == -1) {
                throw new EOFException();
            }
            if (b == 0) {
                throw new VarintOverflowException();
            }
            result |= (long) (b & 127) << (7 * shift);
        }
        return result;
    }

    /**
     * After an object's fields are read, the position must sit exactly at the end from
     * readObjectHeader. Being short or past it both throw.
     */
    public static void checkNoOverread(Parcel parcel, int end) {
        int p = parcel.dataPosition();
        if (p != end) {
            throw new ParcelException("Overread allowed size end=" + end, parcel);
        }
    }

    /**
     * Without ignoreCase only exact equality counts. Otherwise upper-case forms are compared, then
     * the lower-case forms of those, which also catches characters whose upper-case forms differ
     * but lower-case forms agree.
     */
    public static final boolean charMatches(char a, char b, boolean ignoreCase) {
        if (a == b) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char u1 = Character.toUpperCase(a);
        char u2 = Character.toUpperCase(b);
        return u1 == u2 || Character.toLowerCase(u1) == Character.toLowerCase(u2);
    }

    /**
     * Non-primitive classes are returned as is. Primitive ones, including void, are mapped by name
     * to their boxed wrapper class.
     */
    public static final Class toJavaWrapperClass(ClassReference kClassReference) {
        requireNonNullParam(kClassReference, "<this>");
        Class javaClass = ((ClassProvider) kClassReference).getJClass();
        if (!javaClass.isPrimitive()) {
            return javaClass;
        }
        String name = javaClass.getName();
        switch (name) {
            case "boolean":
                return Boolean.class;
            case "char":
                return Character.class;
            case "byte":
                return Byte.class;
            case "short":
                return Short.class;
            case "int":
                return Integer.class;
            case "float":
                return Float.class;
            case "long":
                return Long.class;
            case "double":
                return Double.class;
            case "void":
                return Void.class;
            default:
                return javaClass;
        }
    }

    static {
        EMPTY_INTS = new int[0];
        EMPTY_OBJECTS = new Object[0];
        TELEMETRY_FEATURE = new NamedVersion("CLIENT_TELEMETRY", 1L);
        FEATURES = new NamedVersion[]{TELEMETRY_FEATURE};
        LOCK = new Object();
    }

    /**
     * Counts 7-bit groups, with at least one even for 0. For example 0 gives 1, 127 gives 1 and
     * 300 gives 2.
     */
    public static int varintSize(long n) {
        int count = 0;
        long value = n;
        do {
            count++;
            value >>= 7;
        } while (value != 0);
        return count;
    }

    /**
     * The four bytes at crcOffset must hold the CRC32 of data[offset, offset+length) low byte
     * first. The first mismatching byte returns false.
     */
    public static boolean checkCrc32(byte[] data, int offset, int length, int crcOffset) {
        CRC32 crc = new CRC32();
        crc.update(data, offset, length);
        long computed = crc.getValue();
        for (int i = 0; i < 4; i++) {
            int shift = i * 8;
            int rhs = (int) (computed >>> shift);
            byte expected = (byte) rhs;
            int idx = crcOffset + i;
            if (expected != data[idx]) {
                return false;
            }
        }
        return true;
    }

    public static List singletonList(Object element) {
        List l = Collections.singletonList(element);
        requireNonNullNamed(l, "singletonList(...)");
        return l;
    }

    /**
     * The field must be exactly 4 bytes. Any nonzero int reads as true.
     */
    public static boolean readBoolean(Parcel parcel, int startPosition) {
        expectSize(parcel, startPosition, 4);
        return parcel.readInt() != 0;
    }

    /**
     * The buffer starts at the larger of 8192 and the stream's available count, and data is copied
     * in 8192-byte chunks until read returns -1. Any throwable, including checked IOException, is
     * rethrown unchecked through sneakyThrow.
     */
    public static final byte[] readAllBytes(InputStream stream) {
        try {
            requireNonNullParam(stream, "<this>");
            int initialCapacity = Math.max(8192, stream.available());
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(initialCapacity);
            byte[] tmp = new byte[8192];
            while (true) {
                int bytesRead = stream.read(tmp);
                if (bytesRead < 0) {
                    break;
                }
                buffer.write(tmp, 0, bytesRead);
            }
            byte[] result = buffer.toByteArray();
            requireNonNullNamed(result, "toByteArray(...)");
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static int readInt32Field(Parcel parcel, int startPosition) {
        expectSize(parcel, startPosition, 4);
        return parcel.readInt();
    }

    /**
     * Reads the file as UTF-8 into a list of lines. The reader is closed through
     * Utils.closeWithSuppressed on both paths; on failure the thrown error is passed in and then
     * rethrown.
     */
    public static ArrayList readLines(File file) throws FileNotFoundException {
        Charset charset = Charsets.UTF_8;
        requireNonNullParam(charset, "charset");
        ArrayList result = new ArrayList();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
        try {
            Iterator iterator = reader.lines().iterator();
            while (iterator.hasNext()) {
                Object element = iterator.next();
                String it = (String) element;
                requireNonNullParam(it, "it");
                result.add(it);
            }
        } catch (Throwable th) {
            Utils.closeWithSuppressed(reader, th);
            throw th;
        }
        Utils.closeWithSuppressed(reader, null);
        return result;
    }

    /**
     * When the high 16 bits of startPosition are not all ones, they hold the size as an unsigned
     * value: 0x00080004 gives 8 and reads nothing. When they are all ones, the size is the next
     * int in the parcel and the position advances past it.
     */
    public static int readHeaderSize(Parcel parcel, int startPosition) {
        int mask = 0xFFFF0000;
        if ((startPosition & mask) != mask) {
            return (char) (startPosition >> 16);
        }
        return parcel.readInt();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
