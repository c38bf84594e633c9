/*
 * Builds an address from a fixed base URL and a request path, makes one HttpURLConnection
 * exchange, and turns each outcome into an ApiResult instead of throwing. An address passes only
 * if it is https, or plain http to a loopback host when debuggable; anything else ends as
 * INVALID_REQUEST before a connection opens. request() checks the optional RequestScope before the
 * work and again when it registers the connection, so cancel() on another thread can disconnect a
 * blocked read. exchange() sends the session cookie, writes the JSON body, passes any Set-Cookie
 * values back to the same store, and sorts the body by content type and parse.
 */
package ru.pellenor.app.core.network

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import org.json.JSONException
import org.json.JSONObject
import ru.pellenor.app.core.session.SessionCookieStore

/**
 * Sends JSON requests to paths on one base URL. Plain http is allowed only for a loopback base
 * while debuggable; every other problem with the address is INVALID_REQUEST.
 */
class HttpApiClient @JvmOverloads constructor(
    baseUrl: String,
    private val cookieStore: SessionCookieStore,
    private val debuggable: Boolean,
    private val connectionFactory: ConnectionFactory = ConnectionFactory { it.openConnection() as HttpURLConnection },
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 30_000,
) {
    // Trailing slashes are dropped so that base "…/api/" and path "/feed" join as "…/api/feed",
    // with no double slash.
    private val base = baseUrl.trimEnd('/')

    // Transport problems come back as transport-failure results with a kind, while any HTTP
    // status, 4xx and 5xx included, comes back as an ordinary result from exchange().
    @JvmOverloads
    fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        sendSessionCookie: Boolean = true,
        scope: RequestScope? = null,
    ): ApiResult {
        if (scope?.isCancelled == true) return ApiResult.transportFailure(ApiFailureKind.CANCELLED)
        // address() answers null for every path or address it rejects.
        val uri = address(path) ?: return ApiResult.transportFailure(ApiFailureKind.INVALID_REQUEST)
        val connection = try {
            // Any exception from the factory, such as a failed cast to HttpURLConnection, counts
            // as a bad request.
            connectionFactory.open(URL(uri.toString()))
        } catch (_: Exception) {
            return ApiResult.transportFailure(ApiFailureKind.INVALID_REQUEST)
        }
        // If cancel() ran after the check at the top, attach refuses and the call ends as
        // CANCELLED; once attached, cancel() can disconnect this connection from another thread.
        if (scope != null && !scope.attach(connection)) return ApiResult.transportFailure(ApiFailureKind.CANCELLED)
        return try {
            exchange(connection, uri, method, body, sendSessionCookie)
        } catch (error: Exception) {
            ApiResult.transportFailure(
                when {
                    // Cancellation is checked first because the disconnect done by cancel()
                    // surfaces here as an I/O error, which would otherwise read as NETWORK.
                    scope?.isCancelled == true -> ApiFailureKind.CANCELLED
                    // SocketTimeoutException is an IOException, so it must be tested before the
                    // NETWORK case to keep its own kind.
                    error is SocketTimeoutException -> ApiFailureKind.TIMEOUT
                    error is IOException -> ApiFailureKind.NETWORK
                    else -> ApiFailureKind.INVALID_REQUEST
                }
            )
        } finally {
            // The connection leaves the scope before it is closed, so the scope holds no finished
            // connection.
            scope?.detach(connection)
            connection.disconnect()
        }
    }

    // "/feed" passes; "feed", "//x", "/a\\b" or a path with a control character is refused; "/a b"
    // makes URI throw, which the catch also turns into null.
    private fun address(path: String): URI? = try {
        if (!path.startsWith("/") || path.startsWith("//") || path.any { it == '\\' || it.isISOControl() }) null
        else URI(base + path).takeIf { uri ->
            val host = uri.host?.lowercase()
            // A user-info part, "user@" in the authority, is refused even when the scheme and host
            // pass.
            host != null && uri.rawUserInfo == null && (uri.scheme == "https" ||
                (debuggable && uri.scheme == "http" && host in LOOPBACK))
        }
    } catch (_: Exception) {
        null
    }

    private fun exchange(
        connection: HttpURLConnection,
        uri: URI,
        method: String,
        body: JSONObject?,
        sendSessionCookie: Boolean,
    ): ApiResult {
        connection.requestMethod = method
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        // Redirects are not followed, so a 3xx reaches the caller as its own status.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        if (sendSessionCookie) {
            // A null or blank cookie header is not sent at all.
            cookieStore.cookieHeader(uri)?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("Cookie", it) }
        }
        if (body != null) {
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // The length is the UTF-8 byte count, not the string length; the two differ as soon as
            // the text has non-ASCII characters.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
        }
        // Reading responseCode sends the request and reads the status line; HttpURLConnection
        // answers -1 when no valid status can be read.
        val status = connection.responseCode
        if (status < 100) return ApiResult.transportFailure(ApiFailureKind.INVALID_RESPONSE)
        // Header names are compared without case, and the values of every matching entry are
        // collected; the status-line entry has a null key, which this equals extension accepts.
        val cookies = connection.headerFields.entries
            .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
            .flatMap { it.value }
        // Cookies are stored before the body is read, so an error or unreadable body still updates
        // the session.
        if (cookies.isNotEmpty()) cookieStore.acceptSetCookies(uri, cookies)
        val contentType = connection.contentType
        // For 4xx and 5xx HttpURLConnection serves the body on errorStream, and inputStream would
        // throw.
        val text = read(if (status >= 400) connection.errorStream else connection.inputStream)
        val result = ApiResult(status, contentType, ApiBodyKind.EMPTY, null, null, null, cookies.isNotEmpty())
        return when {
            text.isEmpty() -> result
            // A content type holding "json" anywhere, such as "application/problem+json", is
            // parsed; a missing type gives TEXT.
            contentType?.lowercase()?.contains("json") != true -> result.copy(bodyKind = ApiBodyKind.TEXT, text = text)
            else -> try {
                result.copy(bodyKind = ApiBodyKind.JSON, json = JSONObject(text), text = text)
            } catch (_: JSONException) {
                // A body that is not a JSON object, such as the array "[1]", keeps its text as
                // INVALID_JSON.
                result.copy(bodyKind = ApiBodyKind.INVALID_JSON, text = text)
            }
        }
    }

    private fun read(stream: InputStream?): String {
        // A missing stream reads as "", which exchange() reports as an EMPTY body.
        if (stream == null) return ""
        val out = ByteArrayOutputStream()
        stream.use { it.copyTo(out) }
        return out.toString(Charsets.UTF_8.name())
    }

    private companion object {
        val LOOPBACK = setOf("localhost", "127.0.0.1", "10.0.2.2", "[::1]")
    }
}
