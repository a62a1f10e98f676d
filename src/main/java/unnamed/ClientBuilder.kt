/*
 * Pairs a builder hook with static helpers. buildClient forwards to createClient, which throws
 * unless a subclass overrides one of them. The companion packs and unpacks ints in little- and
 * big-endian order. It also reads a Parcel layout where each field header carries a size: readSize
 * decodes that size, and the field readers use it to validate the field, return null for an empty
 * one, or skip it. Further helpers copy collections into arrays that grow by half when the
 * collection yields more than it reported, turn an account JSON reply into SessionInfo, and check
 * system features with results cached in nullable static fields.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

abstract class ClientBuilder {
    /**
     * Subclasses may override either method; if neither is overridden, the chain ends in
     * UnsupportedOperationException.
     */
    open fun buildClient(context: Context?, looper: Looper?, enforcer: ConnectionEnforcer?, options: Any?, clientOptions: ClientBuildOptions?, listener: ResultListener?): ConnectionClient = createClient(context, looper, enforcer, options, clientOptions, listener)
    open fun createClient(context: Context?, looper: Looper?, enforcer: ConnectionEnforcer?, options: Any?, clientOptions: ClientBuildOptions?, listener: ResultListener?): ConnectionClient = throw UnsupportedOperationException("buildClient must be implemented")
    companion object {
        val PREFIX_BYTES = byteArrayOf(-3, 55, 122, 88, 90, 0)
        val SUFFIX_BYTES = byteArrayOf(89, 90)
        val EMPTY_OBJECTS = emptyArray<Any?>()
        // USER_CONSENT is also the last element of CONSENT_APIS, as the same instance.
        val USER_CONSENT = ConsentApi("user_consent", 3L)
        val CONSENT_APIS = arrayOf(ConsentApi("sms_code_autofill", 2L), ConsentApi("sms_code_browser", 2L), ConsentApi("sms_retrieve", 1L), USER_CONSENT)
        // In these caches, null means not yet queried; once set, a value is reused by later calls.
        var isTvCache: Boolean? = null
        var isAutoCache: Boolean? = null
        var isWatchCache: Boolean? = null
        var isCnGmsCache: Boolean? = null
        var appContext: Context? = null
        var hasFeatureCache: Boolean? = null
        // For example, value 0x12345678 at offset 0 is written as bytes 78 56 34 12.
        fun writeIntLittleEndian(buffer: ByteArray, offset: Int, value: Int) { buffer[offset] = value.toByte(); buffer[offset + 1] = (value ushr 8).toByte(); buffer[offset + 2] = (value ushr 16).toByte(); buffer[offset + 3] = (value ushr 24).toByte() }
        // Each lower byte is masked with 255 to undo sign extension. The top byte is not masked,
        // because shifting it by 24 pushes its extra sign bits out of the int. Bytes 78 56 34 12
        // read back as 0x12345678.
        fun readIntLittleEndian(buffer: ByteArray, offset: Int): Int = buffer[offset].toInt() and 255 or (buffer[offset + 1].toInt() and 255 shl 8) or (buffer[offset + 2].toInt() and 255 shl 16) or (buffer[offset + 3].toInt() shl 24)
        // For example, value 0x12345678 is written as bytes 12 34 56 78.
        fun writeIntBigEndian(buffer: ByteArray, offset: Int, value: Int) { buffer[offset] = (value ushr 24).toByte(); buffer[offset + 1] = (value ushr 16).toByte(); buffer[offset + 2] = (value ushr 8).toByte(); buffer[offset + 3] = value.toByte() }
        // The first byte is left unmasked for the same reason, since its shift by 24 discards the
        // extended sign bits.
        fun readIntBigEndian(buffer: ByteArray, offset: Int): Int = buffer[offset].toInt() shl 24 or (buffer[offset + 1].toInt() and 255 shl 16) or (buffer[offset + 2].toInt() and 255 shl 8) or (buffer[offset + 3].toInt() and 255)
        // A caller passes the end offset from readObjectHeader, and the reads must have stopped
        // exactly there.
        fun checkParcelEnd(parcel: Parcel, end: Int) { if (parcel.dataPosition() != end) throw ParcelReadException("Overread allowed size end=$end", parcel) }
        // readObjectHeader reads the header int and its size. The low 16 bits of the header
        // (toChar keeps only those) must equal 0x4F45. It returns the end offset, and a negative
        // size (end < start) or an end past dataSize is rejected.
        fun readObjectHeader(parcel: Parcel): Int { val nextHeader = parcel.readInt(); val size = readSize(parcel, nextHeader); val start = parcel.dataPosition(); if (nextHeader.toChar() != '\u4f45') throw ParcelReadException("Expected object header. Got 0x${Integer.toHexString(nextHeader)}", parcel); val end = start + size; if (end < start || end > parcel.dataSize()) throw ParcelReadException("Size read is invalid start=$start end=$end", parcel); return end }
        // A size of 0 means null. Resetting the position to start + size afterwards skips whatever
        // the creator left unread.
        fun readParcelable(parcel: Parcel, position: Int, creator: Parcelable.Creator<*>): Parcelable? { val size = readSize(parcel, position); val start = parcel.dataPosition(); if (size == 0) return null; val result = creator.createFromParcel(parcel) as Parcelable?; parcel.setDataPosition(start + size); return result }
        // A header whose upper half is 0xffff keeps the field size in the following int.
        fun readSize(parcel: Parcel, position: Int): Int = if (position and (65535.inv()) != -65536) position shr 16 and 65535 else parcel.readInt()
        // readInt and readBoolean both require a declared size of exactly 4 and throw
        // ParcelReadException otherwise.
        fun readInt(parcel: Parcel, position: Int): Int { checkSize(parcel, position, 4); return parcel.readInt() }
        fun readBoolean(parcel: Parcel, position: Int): Boolean { checkSize(parcel, position, 4); return parcel.readInt() != 0 }
        fun checkSize(parcel: Parcel, position: Int, expected: Int) { val size = readSize(parcel, position); if (size != expected) throw ParcelReadException("Expected size $expected got $size (0x${Integer.toHexString(size)})", parcel) }
        // This follows the same pattern as readParcelable: size 0 returns null, and the position
        // is then forced to start + size.
        fun readString(parcel: Parcel, position: Int): String? { val size = readSize(parcel, position); val start = parcel.dataPosition(); if (size == 0) return null; val result = parcel.readString(); parcel.setDataPosition(start + size); return result }
        fun <T> readTypedArray(parcel: Parcel, position: Int, creator: Parcelable.Creator<T>): Array<out T>? { val size = readSize(parcel, position); val start = parcel.dataPosition(); if (size == 0) return null; val result = parcel.createTypedArray(creator); parcel.setDataPosition(start + size); return result }
        // skipField moves past the payload without reading it; for an extended header, readSize
        // has already consumed the extra size int.
        fun skipField(parcel: Parcel, position: Int) { val size = readSize(parcel, position); parcel.setDataPosition(parcel.dataPosition() + size) }
        // Reference equality is checked first, so two nulls are equal, and a null first argument
        // with a non-null second gives false.
        fun objectEquals(first: Any?, second: Any?): Boolean = first === second || first != null && first.equals(second)
        // Starts with an array of the reported size. If the iterator yields more, the array grows
        // to (index*3+1) ushr 1, so 4 becomes 6, with a ceiling of 2,147,483,645 and
        // OutOfMemoryError past it. If the iterator yields fewer, the array is trimmed to the
        // count read. An empty collection returns the shared EMPTY_OBJECTS.
        fun toObjectArray(collection: Collection<*>): Array<Any?> { val size = collection.size; if (size == 0) return EMPTY_OBJECTS; val iterator = collection.iterator(); if (!iterator.hasNext()) return EMPTY_OBJECTS; var result = arrayOfNulls<Any>(size); var index = 0; while (true) { result[index++] = iterator.next(); if (index >= result.size) { if (!iterator.hasNext()) break; var newCapacity = index * 3 + 1 ushr 1; if (newCapacity <= index) { if (index >= 2147483645) throw OutOfMemoryError(); newCapacity = 2147483645 }; result = result.copyOf(newCapacity) } else { if (!iterator.hasNext()) { result = result.copyOf(index); break } } }; return result }
        // Fills the caller's array when it is large enough, and otherwise allocates one of the
        // same component type sized to the collection. When the caller's array is longer than the
        // elements written, the slot after the last one is set to null. An array allocated here is
        // trimmed to the count read, and an empty collection only nulls target[0].
        fun toTypedArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> { val size = collection.size; var target = array; if (size == 0) { if (target.isNotEmpty()) target[0] = null } else { val iterator = collection.iterator(); if (!iterator.hasNext()) { if (target.isNotEmpty()) target[0] = null } else { if (size > target.size) target = java.lang.reflect.Array.newInstance(target.javaClass.componentType, size) as Array<Any?>; var index = 0; while (true) { target[index++] = iterator.next(); if (index >= target.size) { if (!iterator.hasNext()) { return target!! }; var newCapacity = index * 3 + 1 ushr 1; if (newCapacity <= index) { if (index >= 2147483645) throw OutOfMemoryError(); newCapacity = 2147483645 }; target = target.copyOf(newCapacity) } else { if (!iterator.hasNext()) { if (target === array) { target[index] = null; return target!! }; target = target.copyOf(index); return target!! } } } } }; return target }
        // user, subscription, name, expiresAt and serverTime are required. subscription.active
        // must be a JSON boolean, so a string "true" is rejected, and until may be null. Any
        // missing or mistyped required field becomes PlatformException INVALID_RESPONSE 502, and
        // so does an active subscription whose getSecondsAllowed() is 0 or less.
        fun parseAccount(responseBody: JSONObject): SessionInfo { try { val user = responseBody.getJSONObject("user"); val subscription = responseBody.getJSONObject("subscription"); val activeClaim = subscription["active"]; if (activeClaim !is Boolean) throw PlatformException("INVALID_RESPONSE", 502); val sub = if (!subscription.isNull("until")) subscription.getLong("until") else null; val session = SessionInfo(user.getString("name"), user.optString("role", "user"), activeClaim, subscription.optString("kind"), sub, responseBody.getLong("expiresAt"), responseBody.getLong("serverTime"), responseBody.optJSONObject("seats")); if (activeClaim && session.getSecondsAllowed() <= 0.0) throw PlatformException("INVALID_RESPONSE", 502); return session } catch (error: JSONException) { throw PlatformException("INVALID_RESPONSE", 502) } }
        // For example, 15 in 0..10 gives 10, and -3 gives 0. A range with min greater than max
        // throws before any comparison.
        fun coerceIn(value: Int, min: Int, max: Int): Int {
            if (min > max) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $max is less than minimum $min.")
            return if (value < min) min else if (value > max) max else value
        }
        // Compares the uppercase forms first, then the lowercase forms of those, which catches
        // characters whose uppercase forms differ but lowercase forms agree.
        fun charsEqualIgnoreCase(a: Char, b: Char, ignoreCase: Boolean): Boolean {
            if (a == b) return true
            if (!ignoreCase) return false
            val upperA = a.uppercaseChar(); val upperB = b.uppercaseChar(); return upperA == upperB || upperA.lowercaseChar() == upperB.lowercaseChar()
        }
        // Each feature query runs only on the first call, and the results are then read from the
        // companion caches. The result is true only when cn.google is present and the SDK is below
        // 26 or at least 30, so SDK 28 gives false.
        fun isConsentApiAvailable(context: Context): Boolean { val packageManager = context.packageManager; if (isWatchCache == null) isWatchCache = packageManager.hasSystemFeature("android.hardware.type.watch"); if (isCnGmsCache == null) isCnGmsCache = context.packageManager.hasSystemFeature("cn.google"); return isCnGmsCache == true && (Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT >= 30) }
    }
}
