/*
 * Talks to one HTTPS backend through HttpURLConnection. openConnection gives every connection
 * fixed timeouts, no redirect following and identifying headers. request sends a JSON GET or POST
 * and parses a size-capped JSON reply, while download streams a binary package and checks its
 * length and SHA-256 digest. Any non-200 reply goes through parseErrorResponse, which turns a
 * capped, filtered JSON error body into an ApiException. Each call opens and disconnects its own
 * connection, so the only state shared between calls is deviceId and baseUrl.
 */
package unnamed

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject
import com.meltenia.app.DownloadListener

class ApiClient(val deviceId: String) {
    val platform = "android"
    /**
     * trimEnd strips any trailing slash, so joining baseUrl with a path that starts with "/" does
     * not give a double slash.
     */
    @JvmField val baseUrl = "https://service.example".trimEnd('/')
    fun openConnection(url: String, token: String?, accept: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 40_000
            // Redirects are not followed, so a 3xx reply is not 200 and is reported as an error
            // through parseErrorResponse.
            instanceFollowRedirects = false
            setRequestProperty("Accept", accept)
            setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("User-Agent", "SampleApp-Android/1.1.3")
            setRequestProperty("X-MelteNia-Version", "1.1.3")
            setRequestProperty("X-MelteNia-Platform", platform)
            // The device header is sent only when deviceId is non-empty, and the Authorization
            // header only when token is non-null.
            if (deviceId.isNotEmpty()) setRequestProperty("X-MelteNia-Device", deviceId)
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }
    @Throws(ApiException::class)
    fun request(endpoint: String, token: String? = null, body: JSONObject? = null): JSONObject {
        // Endpoints that start with a slash are rejected before any connection opens if they begin
        // with //, contain a backslash or contain "..".
        if (endpoint.startsWith("/") && (endpoint.startsWith("//") || '\\' in endpoint || endpoint.contains("..")))
            throw ApiException("INVALID_REQUEST", 400, 0, "", "")
        // A leading slash means a path from the server root, so "/auth" becomes baseUrl + "/auth";
        // otherwise "catalog" becomes baseUrl + "/api/desktop/catalog".
        val connection = openConnection(if (endpoint.startsWith("/")) "$baseUrl$endpoint" else "$baseUrl/api/desktop/$endpoint", token, "application/json")
        try {
            // A body turns the call into a POST, and without one the connection keeps
            // HttpURLConnection's default method, GET.
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Origin", baseUrl)
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request. Any status other than 200 becomes an
            // ApiException, which the first catch passes on unchanged.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw parseErrorResponse(connection)
            // The catalog endpoint may return up to 24 MiB (25,165,824 bytes); every other reply
            // is capped at 6 MiB (6,291,456 bytes) by readLimited.
            val limit = if (endpoint == "catalog") 24L * 1024L * 1024L else 6L * 1024L * 1024L
            val data = readLimited(connection.inputStream, limit)
            return JSONObject(data.toString(Charsets.UTF_8))
        } catch (error: ApiException) {
            throw error
        } catch (error: JSONException) {
            throw ApiException("INVALID_RESPONSE", 502, 0, "", "")
        } catch (error: IOException) {
            throw ApiException("CONNECTION_FAILED", 503, 0, "", "")
        } finally { connection.disconnect() }
    }
    /**
     * Downloads the package of document id, reporting the fraction received to progress; the
     * body must be exactly bytes long with the given SHA-256, and a cancel stops it.
     */
    @Throws(ApiException::class)
    fun download(id: String, token: String, bytes: Long, sha256: String, progress: Transform, cancel: DownloadListener): ByteArray {
        val connection = openConnection("$baseUrl/api/desktop/packages/$id", token, "application/octet-stream")
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw parseErrorResponse(connection)
            val digest = java.security.MessageDigest.getInstance("SHA-256")
            // The initial buffer is the expected size but at most 1 shl 20 = 1,048,576 bytes, so a
            // large declared size is not allocated up front; the stream grows as data arrives.
            val out = ByteArrayOutputStream(minOf(bytes, 1L shl 20).toInt())
            val chunk = ByteArray(64 * 1024)
            connection.inputStream.use { stream ->
                while (true) {
                    // Cancellation is checked before each read, so it takes effect at chunk
                    // boundaries of up to 64 KiB.
                    if (cancel.isCancelled()) throw ApiException("CANCELLED", 0, 0, "", "")
                    val read = stream.read(chunk)
                    if (read < 0) break
                    // A body longer than the declared size fails as soon as a chunk would pass it,
                    // before the excess is hashed or stored. With bytes 0, the first non-empty
                    // read fails here, so the division below never runs with a zero divisor.
                    if (out.size() + read > bytes) throw ApiException("INTEGRITY_ERROR", 502, 0, "", "")
                    digest.update(chunk, 0, read)
                    out.write(chunk, 0, read)
                    // The fraction grows toward 1.0. For example, with bytes 200,000, one full
                    // 65,536-byte chunk reports 0.32768.
                    progress.apply(out.size().toDouble() / bytes)
                }
            }
            // The digest becomes lowercase hex with two digits per byte, 64 characters for
            // SHA-256, and is compared with sha256 ignoring case.
            val hex = digest.digest().joinToString("") { "%02x".format(it) }
            // A body that ends short of the declared size fails here, as does a digest mismatch.
            if (out.size().toLong() != bytes || !hex.equals(sha256, ignoreCase = true)) throw ApiException("INTEGRITY_ERROR", 502, 0, "", "")
            return out.toByteArray()
        } catch (error: IOException) {
            throw ApiException("CONNECTION_FAILED", 503, 0, "", "")
        } finally { connection.disconnect() }
    }
    /**
     * Static helpers, marked JvmStatic so Java callers can use them without an instance.
     */
    companion object {
        /** Java's form of request with Kotlin's default-argument mask: bit 2 drops token, bit 4 body. */
        @JvmStatic
        @Throws(ApiException::class)
        fun request(client: ApiClient, endpoint: String, token: String?, body: JSONObject?, mask: Int): JSONObject =
            client.request(endpoint, if (mask and 2 != 0) null else token, if (mask and 4 != 0) null else body)
        /**
         * parseErrorResponse builds the exception for a non-200 reply. Its status is always the
         * real HTTP status, and any failure while reading or parsing the error body falls back to
         * CONNECTION_FAILED.
         */
        @JvmStatic
        fun parseErrorResponse(connection: HttpURLConnection): ApiException {
            val status = connection.responseCode
            return try {
                // With no error stream there is no body to parse, so only the status is kept.
                val stream = connection.errorStream ?: return ApiException("CONNECTION_FAILED", status, 0, "", "")
                val error = JSONObject(readLimited(stream, 4096L).toString(Charsets.UTF_8))
                val retry = error.optInt("retryAfter")
                // A missing code defaults to CONNECTION_FAILED, and any code is cut to 40
                // characters.
                val code = error.optString("code", "CONNECTION_FAILED").take(40)
                // retryAfter is kept only within 1..2,592,000 for DEVICE_LIMIT and within
                // 1..604,800 otherwise. For example, 900,000 with any other code becomes 0, as
                // does a missing or negative value.
                val maxRetry = if (code == "DEVICE_LIMIT") 2_592_000 else 604_800
                // Control characters and angle brackets are dropped from the server message.
                val message = buildString { for (character in error.optString("message")) if (character.code >= 32 && character != '<' && character != '>') append(character) }.take(200)
                // The platform field is cut to 10 characters; a missing field gives an empty
                // string.
                ApiException(code, status, retry.takeIf { value -> value in 1..maxRetry } ?: 0, error.optString("platform").take(10), message)
            } catch (error: Exception) { ApiException("CONNECTION_FAILED", status, 0, "", "") }
        }
        /**
         * readLimited reads until end of stream and throws once the running total exceeds the
         * limit, so a body of exactly limit bytes passes. It does not close the stream.
         */
        @JvmStatic
        @Throws(ApiException::class)
        fun readLimited(stream: InputStream, limit: Long): ByteArray = ByteArrayOutputStream().apply {
            val chunk = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val read = stream.read(chunk)
                if (read < 0) break
                total += read
                // For example, with limit 4,096, the read that brings the total to 4,097 or more
                // throws INVALID_RESPONSE 502 before those bytes are written.
                if (total > limit) throw ApiException("INVALID_RESPONSE", 502, 0, "", "")
                write(chunk, 0, read)
            }
        }.toByteArray()
    }
}
