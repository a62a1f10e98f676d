/*
 * Collects helpers that share one companion object: a client factory hook, a writer for a
 * length-prefixed Parcel layout, byte-order and array-copy routines, JSON session parsing and
 * rules for picking folders and languages. Every length-prefixed Parcel writer opens a block with
 * beginObjectHeader and closes it with finishObjectHeader, which goes back and patches the length
 * once the payload is written. The two calls must wrap the same payload, and nested blocks must
 * close in reverse order of opening. The companion also holds nullable Boolean caches that
 * isWatchDevice fills on first use and keeps for the rest of the process.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import java.io.Closeable
import java.security.MessageDigest
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses get clients through createClient, which only works if they override buildClient.
 */
abstract class Utils {

    /**
     * Passes every argument through unchanged to buildClient, so overriding buildClient alone
     * changes what this returns.
     */
    open fun createClient(
        context: Context,
        looper: Looper,
        signInOptions: ClientArgs,
        callbacks: Any?,
        connectionCallbacks: ConnectionCallbacks,
        connectionFailedListener: ConnectionFailedListener
    ): Client {
        return this.buildClient(
            context,
            looper,
            signInOptions,
            callbacks,
            connectionCallbacks,
            connectionFailedListener
        )
    }


    open fun buildClient(
        context: Context,
        looper: Looper,
        signInOptions: ClientArgs,
        callbacks: Any?,
        connectionCallbacks: ConnectionCallbacks,
        connectionFailedListener: ConnectionFailedListener
    ): Client {
        // The base class cannot build a client, so calling createClient without an override always
        // ends here.
        throw UnsupportedOperationException("buildClient must be implemented")
    }

    companion object {
        // Writes the object header with a zero length placeholder and returns the start of the payload.
        @JvmStatic
        fun beginObjectHeader(parcel: Parcel, objectId: Int): Int {
            // OR with -65536 sets all upper 16 bits, so the header word can't be read as a short
            // form carrying a size, as writeSmallHeader packs it. The real length follows in the
            // next int, for example objectId 5 gives the word 0xFFFF0005.
            parcel.writeInt(objectId or -65536)
            parcel.writeInt(0)
            return parcel.dataPosition()
        }

        // Goes back and fills in the payload length written as a placeholder by beginObjectHeader.
        @JvmStatic
        fun finishObjectHeader(parcel: Parcel, embeddedId: Int) {
            val dataPosition = parcel.dataPosition()
            // Example: the header starts at 100, so the placeholder sits at 104 and embeddedId is
            // 108. If the payload ends at 140, 32 is written at 104 and the position goes back to
            // 140.
            parcel.setDataPosition(embeddedId - 4)
            parcel.writeInt(dataPosition - embeddedId)
            parcel.setDataPosition(dataPosition)
        }

        @JvmStatic
        fun writeSmallHeader(parcel: Parcel, objectId: Int, value: Int) {
            // Packs a size into the upper 16 bits, so value must fit in 16 bits. For example
            // objectId 3 with value 4 gives 0x00040003.
            parcel.writeInt(objectId or (value shl 16))
        }

        @JvmStatic
        @Suppress("NAME_SHADOWING")
        fun cleanName(rawName: String): String {
            // Names the helper doesn't match against "dzkj" come back untouched, and no pattern
            // below is applied to them.
            if (!TextHelpers.contains(rawName, "dzkj", true)) return rawName
            var name = CategoryIndex.stripBrackets.replace(rawName, "")

            name = CategoryIndex.stripCodes.replace(name, "")
            name = CategoryIndex.collapseSpaces.replace(name, " ")

            // Runs after collapseSpaces and catches any remaining runs of two or more whitespace
            // characters, tabs and newlines included, turning each into one space.
            name = Pattern.compile("\\s{2,}").matcher(name).replaceAll(" ")

            // Strips spaces and any of the listed dash, colon, bar, slash and dot characters from
            // both ends only, and leaves them inside the name.
            return name.trim { char -> char == ' ' || TextHelpers.containsChar("—–-_:|/·", char) }
        }

        @JvmStatic
        fun equalsNullable(a: Any?, b: Any?): Boolean = a == b

        @JvmStatic
        @Suppress("NAME_SHADOWING")
        fun coerceIn(v: Int, min: Int, max: Int): Int {
            // An inverted range fails at once instead of returning a bound. Example: coerceIn(15,
            // 0, 10) gives 10 and coerceIn(-2, 0, 10) gives 0.
            if (min > max) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $max is less than minimum $min.")
            return if (v < min) min else if (v > max) max else v
        }

        @JvmStatic
        fun closeWithSuppressed(closeable: Closeable?, cause: Throwable?) {
            when {
                closeable == null -> {}
                // With no pending cause, an exception from close propagates to the caller.
                cause == null -> closeable.close()
                else -> {
                    try {
                        closeable.close()
                    } catch (exception: Throwable) {
                        // Throwable.addSuppressed rejects a throwable suppressing itself, so the
                        // same object is skipped.
                        if (cause !== exception) {
                            val sdkInt: Int? = Build.VERSION.SDK_INT
                            if (sdkInt != null && sdkInt < 19) {
                                // Below API 19 the method is called through reflection. If it
                                // could not be looked up, the close exception is dropped and the
                                // cause stays as it is.
                                ThrowableMethods.addSuppressedMethod?.invoke(cause, exception)
                            } else {
                                cause.addSuppressed(exception)
                            }
                        }
                    }
                }
            }
        }

        @Suppress("NAME_SHADOWING")
        fun writeIntBigEndian(bytes: ByteArray, start: Int, value: Int) {
            // Most significant byte first. Example: 0x01020304 fills start..start+3 with 1, 2, 3,
            // 4. The caller must leave four bytes of room.
            bytes[start] = (value ushr 24).toByte()

            bytes[start + 1] = (value ushr 16).toByte()

            bytes[start + 2] = (value ushr 8).toByte()

            bytes[start + 3] = value.toByte()

        }


        @JvmStatic
        @Suppress("DEPRECATION")
        fun optStringOrEmpty(json: JSONObject, key: String): String =
            if (json.isNull(key)) "" else json.optString(key, "")

        fun runCommand(cmd: Array<String>): String? {
            return try {
                // Merging stderr into stdout means the first line read may be an error message
                // rather than the command's output.
                val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
                // Only the first line is read. readLine gives null when the process prints
                // nothing, and any exception while starting or reading also gives null.
                val result = p.inputStream.bufferedReader().use { it.readLine() }
                // The process is destroyed straight after the first line without waiting for it to
                // exit.
                p.destroy()
                result
            } catch (e: Exception) {
                null
            }
        }

        @JvmStatic
        @Suppress("NAME_SHADOWING")
        fun sha256Hex(bytes: ByteArray): String {
            val md = MessageDigest.getInstance("SHA-256")
            val digest = md.digest(bytes)
            // The 32-byte digest is turned into text by ByteArrayUtils in its HEX format.
            return ByteArrayUtils.encodeBytes(digest, ByteFormatter.HEX)
        }

        @JvmStatic
        fun intRange(start: Int, end: Int): IndexRange{
            // The end is exclusive, like until. For example, intRange(2, 5) is 2..4. Nothing lies
            // below Int.MIN_VALUE, so that end gives an empty range.
            return if (end > Int.MIN_VALUE)
                IndexRange(start, end - 1) else IndexRange(1, 0)
        }

        fun writeParcelableArray(
            parcel: Parcel,
            objectId: Int,
            values: Array<Parcelable?>?,
            flags: Int
        ) {
            // A null array writes nothing, not even a header, so the reader sees the field as
            // absent.
            if (values == null) return
            val embeddedId = beginObjectHeader(parcel, objectId)
            val length = values.size
            // Layout: the element count, then for each slot either 0 for null or a length int
            // followed by that element's bytes.
            parcel.writeInt(length)
            for (i in 0 until length) {
                val element = values[i]
                if (element == null) {
                    parcel.writeInt(0)
                    continue
                }
                val sizePos = parcel.dataPosition()
                // The 1 is a placeholder that is overwritten just below with the number of bytes
                // the element wrote. Example: an element writing 12 bytes leaves 12 in this slot,
                // and the position returns to the element's end.
                parcel.writeInt(1)
                val dataStart = parcel.dataPosition()
                element.writeToParcel(parcel, flags)
                val dataEnd = parcel.dataPosition()
                parcel.setDataPosition(sizePos)
                parcel.writeInt(dataEnd - dataStart)
                parcel.setDataPosition(dataEnd)
            }
            finishObjectHeader(parcel, embeddedId)
        }

        fun writeTypedList(parcel: Parcel, objectId: Int, values: List<*>?) {
            if (values == null) return
            val embeddedId = beginObjectHeader(parcel, objectId)
            val size = values.size
            parcel.writeInt(size)
            for (i in 0 until size) {
                // Each element must be Parcelable or null, or this cast throws ClassCastException
                // partway through the block.
                val element = values[i] as Parcelable?
                if (element == null) {
                    parcel.writeInt(0)
                    continue
                }
                val sizePos = parcel.dataPosition()
                parcel.writeInt(1)
                val dataStart = parcel.dataPosition()
                // Unlike writeParcelableArray, elements are always written with flags 0.
                element.writeToParcel(parcel, 0)
                val dataEnd = parcel.dataPosition()
                parcel.setDataPosition(sizePos)
                parcel.writeInt(dataEnd - dataStart)
                parcel.setDataPosition(dataEnd)
            }
            finishObjectHeader(parcel, embeddedId)
        }

        @JvmStatic
        fun writeString(parcel: Parcel, objectId: Int, value: String?) {
            // A null string writes no header, so it reads back as an absent field rather than an
            // empty block.
            if (value == null) return
            val embeddedId = beginObjectHeader(parcel, objectId)
            parcel.writeString(value)
            finishObjectHeader(parcel, embeddedId)
        }
        fun toArray(collection: Collection<*>): Array<out Any?> {
            @Suppress("NAME_SHADOWING")
            val size = collection.size
            // Returns the shared zero-length EMPTY_ARRAY rather than a new array.
            if (size == 0) return EMPTY_ARRAY

            val iterator = collection.iterator()
            if (!iterator.hasNext()) return EMPTY_ARRAY

            // size is only a first guess. The loop also copes with an iterator that yields fewer
            // or more elements than size reported.
            var result = arrayOfNulls<Any?>(size)
            var index = 0

            while (true) {
                result[index++] = iterator.next()
                if (index >= result.size) {
                    if (!iterator.hasNext()) return result

                    // Grow by half; cap just below the maximum array size.
                    val newSize = ((index * 3 + 1) ushr 1).takeIf { it > index }
                        ?: if (index >= Int.MAX_VALUE - 2) {
                            throw OutOfMemoryError()
                        } else {
                            Int.MAX_VALUE - 2
                        }

                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    // Fewer elements than slots: the result is trimmed to exactly index entries.
                    return result.copyOf(index)
                }
            }
        }

        fun copyToArray(collection: Collection<*>, array: Array<Any?>): Array<out Any?> {
            val size = collection.size
            if (size == 0) {
                // The caller's array is returned with a null in its first slot to mark that
                // nothing was copied.
                if (array.isNotEmpty()) array[0] = null
                return array
            }

            val iterator = collection.iterator()
            if (!iterator.hasNext()) {
                if (array.isNotEmpty()) array[0] = null
                return array
            }

            @Suppress("UNCHECKED_CAST")
            var result = if (size <= array.size) {
                array
            } else {
                // A fresh array keeps the runtime component type of the array passed in, so an
                // Array of String stays an Array of String.
                java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
            }

            var index = 0

            while (true) {
                result[index++] = iterator.next()
                if (index >= result.size) {
                    if (!iterator.hasNext()) return result

                    // Grow by half; cap just below the maximum array size.
                    val newSize = ((index * 3 + 1) ushr 1).takeIf { it > index }
                        ?: if (index >= Int.MAX_VALUE - 2) {
                            throw OutOfMemoryError()
                        } else {
                            Int.MAX_VALUE - 2
                        }

                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    if (result !== array) {
                        // A grown or newly made array is trimmed to the count.
                        return result.copyOf(index)
                    }

                    // The caller's array had spare room, so the slot right after the last element
                    // is set to null to mark the end. Later slots are left as they were.
                    array[index] = null
                    return array
                }
            }
        }

        fun readIntBigEndian(bytes: ByteArray, start: Int): Int {
            // The first byte is not masked because shl 24 pushes its sign bits out. The others are
            // masked with 255 to stop sign extension. Example: FF 00 00 01 reads as -16777215.
            return (bytes[start].toInt() shl 24) or ((bytes[start + 1].toInt() and 255) shl 16) or ((bytes[start + 2].toInt() and 255) shl 8) or (bytes[start + 3].toInt() and 255)
        }

        @JvmStatic
        fun chooseDocumentFolder(
            category: String,
            name: String,
            source: String,
            kind: String
        ): String {
            // The checks run in order and the first match wins. "Chip-Pinout" comes before the pdf
            // test, and a pdf comes before any brand. For example category "Acer" with kind "pdf"
            // gives CATEGORIES[1].
            if (category == "Chip-Pinout") {
                return CategoryIndex.CATEGORIES[0]
            }

            return if (kind == "pdf") {
                CategoryIndex.CATEGORIES[1]
            } else if (category == "DJI") {
                CategoryIndex.CATEGORIES[2]
            } else if (category == "MSI" || name in setOf("Graphics-Card", "PlayStation", "Game-Console")) {
                CategoryIndex.CATEGORIES[3]
            } else if (category in setOf(
                    "Acer",
                    "Dell",
                    "Lenovo"
                )
            ) {
                CategoryIndex.CATEGORIES[4]
            } else {
                // source is only looked at here, in the fallback. Example: name "Smart Watch" is
                // lowercased, contains "watch" and gives CATEGORIES[5].
                val lowerCase = (name + " " + source).lowercase()

                if (TextHelpers.contains(lowerCase, "watch", false)) {
                    CategoryIndex.CATEGORIES[5]
                } else {
                    CategoryIndex.CATEGORIES[6]
                }
            }
        }

        val BYTE_TABLE_A = byteArrayOf(-3, 55, 122, 88, 90, 0)
        val BYTE_TABLE_B = byteArrayOf(89, 90)


        /**
         * The same instance is the last entry of CONSENT_TYPES, so comparing by identity against
         * either matches.
         */
        @JvmField val USER_CONSENT = NamedVersion("user_consent", 3L)
        val CONSENT_TYPES = arrayOf(
            NamedVersion("sms_code_autofill", 2L),
            NamedVersion("sms_code_browser", 2L),
            NamedVersion("sms_retrieve", 1L),
            USER_CONSENT
        )

        fun writeIntLittleEndian(bytes: ByteArray, start: Int, value: Int) {
            // Least significant byte first, the mirror of writeIntBigEndian. Example: 0x01020304
            // fills start..start+3 with 4, 3, 2, 1.
            bytes[start] = value.toByte()
            bytes[start + 1] = (value ushr 8).toByte()
            bytes[start + 2] = (value ushr 16).toByte()
            bytes[start + 3] = (value ushr 24).toByte()
        }

        fun readIntLittleEndian(bytes: ByteArray, start: Int): Int {
            // Inverse of writeIntLittleEndian. Only the top byte goes unmasked, since shl 24 drops
            // its sign extension.
            return (bytes[start].toInt() and 255) or ((bytes[start + 1].toInt() and 255) shl 8) or ((bytes[start + 2].toInt() and 255) shl 16) or (bytes[start + 3].toInt() shl 24)
        }

        /**
         * Null means not looked up yet. isWatchDevice fills watchCache and cnCache on first use
         * and never clears them.
         */
        var cacheB: Boolean? = null
        var cnCache: Boolean? = null
        var cacheJ: Boolean? = null
        var cacheK: Boolean? = null
        var watchCache: Boolean? = null

        fun isWatchDevice(context: Context): Boolean {
            val packageManager = context.packageManager

            if (watchCache == null) watchCache =
                packageManager.hasSystemFeature("android.hardware.type.watch")

            // Queried even when the device isn't a watch, so both caches are filled after the
            // first call.
            if (cnCache == null) cnCache =
                context.packageManager.hasSystemFeature("cn.google")

            // The result is true only when a watch has the cn.google feature and the API level is
            // below 26 or 30 and above. The features are queried once per process.
            if (watchCache == true && cnCache == true) {
                val api = Build.VERSION.SDK_INT
                if (api < 26 || api >= 30) return true
            }
            return false
        }

        var appContext: Context? = null

        fun writeParcelable(parcel: Parcel, objectId: Int, value: Parcelable?, flags: Int) {
            // Same framing as writeString. A null value writes nothing, and otherwise the
            // element's bytes are wrapped in one length-prefixed block.
            if (value == null) return
            val embeddedId = beginObjectHeader(parcel, objectId)
            value.writeToParcel(parcel, flags)
            finishObjectHeader(parcel, embeddedId)
        }

        /**
         * Shared by every empty result of toArray. It has no slots, so sharing it can't leak
         * writes between callers.
         */
        val EMPTY_ARRAY = arrayOf<Any?>()

        @JvmStatic
        fun toSupportedLanguage(value: String): String {
            // Any tag not in BridgeCore.allowedLanguages falls back to "fa". Example: "de" gives
            // "fa", which localeTag turns into "fa-IR".
            return if (value in BridgeCore.allowedLanguages) value else "fa"
        }

        /** The BCP 47 tag of a page language, for the PDF viewer's number and date formats. */
        @JvmStatic
        fun localeTag(language: String): String = when (toSupportedLanguage(language)) {
            "tr" -> "tr-TR"
            "en" -> "en-US"
            else -> "fa-IR"
        }

        @JvmStatic
        fun isAdminOrPaid(session: SessionInfo): Boolean {
            // An admin passes whatever the subscription says. Anyone else needs both an active
            // flag and kind "paid", so an inactive paid subscription gives false.
            return session.role == "admin" || (session.active && session.kind == "paid")
        }

        @JvmStatic
        fun getGuidelineSection(json: JSONObject, mode: String): String {
            return when {
                // Any mode but "guideline" gives an empty section.
                mode != "guideline" -> ""
                // sectionId is compared case-sensitively and voltage is checked first. For example
                // sectionId "Voltage" does not match here, while documentFolder is compared
                // ignoring case.
                optStringOrEmpty(json, "sectionId") == "voltage" -> "voltage"
                optStringOrEmpty(json, "sectionId") == "thermistor" || optStringOrEmpty(json, "documentFolder").equals(
                    "thermistor",
                    ignoreCase = true
                ) -> "thermistor"

                else -> ""
            }
        }

        @JvmStatic
        @Throws(ApiException::class)
        fun parseUserInfo(json: JSONObject): SessionInfo {
            try {
                val user = json.getJSONObject("user")
                val subscription = json.getJSONObject("subscription")
                val activeValue = subscription.get("active")
                // Only a real JSON boolean is accepted. A string such as "true" or a number makes
                // the response invalid.
                if (activeValue !is Boolean) {
                    throw ApiException("INVALID_RESPONSE", 502, 0, "", "")
                }
                val until =
                    if (subscription.isNull("until")) null else subscription.getLong("until")
                val array = json.optJSONArray("features")
                val features: Set<String> = if (array == null) {
                    emptySet()
                } else {
                    (0 until array.length()).map(array::optString)
                        .toSet()
                }
                val session = SessionInfo(
                    user.getString("name"),
                    user.optString("role", "user"),
                    activeValue,
                    subscription.optString("kind", ""),
                    until,
                    json.getLong("expiresAt"),
                    json.getLong("serverTime"),
                    json.optJSONObject("seats"),
                    subscription.optJSONObject("limits"),
                    features,
                    json.optJSONArray("notices")
                )
                // A session whose secondsAllowed() is zero or less is rejected with the same error
                // as malformed JSON.
                if (session.secondsAllowed() <= 0.0) {
                    throw ApiException("INVALID_RESPONSE", 502, 0, "", "")
                }
                return session
            } catch (_: JSONException) {
                // Any missing required field (user, subscription, name, expiresAt, serverTime) or
                // wrong type ends here with the same 502 error.
                throw ApiException("INVALID_RESPONSE", 502, 0, "", "")
            }
        }
    }
}
