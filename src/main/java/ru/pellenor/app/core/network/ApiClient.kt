/*
 * Single entry point for HTTP calls. Every request overload forwards to one HttpApiClient. That
 * client and the session helpers share one WebViewSessionCookieStore, and both are built lazily on
 * first use from the configured base address. The session helpers read, hash or clear the landing
 * session cookie held in that store.
 */
package ru.pellenor.app.core.network

import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject
import ru.pellenor.app.BuildConfig
import ru.pellenor.app.core.session.WebViewSessionCookieStore

object ApiClient {
    /** The site's address: the JVM system property pellenor.apiBaseUrl, or the site itself. */
    private val configuredBase: String = System.getProperty("pellenor.apiBaseUrl", "https://service.example")
    private val cookieStore: WebViewSessionCookieStore by lazy {
        WebViewSessionCookieStore(configuredBase)
    }
    private val delegate: HttpApiClient by lazy {
        HttpApiClient(configuredBase, cookieStore, debuggable = BuildConfig.DEBUG)
    }

    /**
     * Only this overload and the next pass a scope. The next one always sends the session cookie,
     * and the two below leave the omitted arguments to HttpApiClient's defaults.
     */
    @JvmStatic fun request(method: String, path: String, body: JSONObject?, sendSessionCookie: Boolean, scope: RequestScope?): ApiResult = delegate.request(method, path, body, sendSessionCookie, scope)
    @JvmStatic fun request(method: String, path: String, body: JSONObject?, scope: RequestScope?): ApiResult = delegate.request(method, path, body, true, scope)
    @JvmStatic fun request(method: String, path: String, body: JSONObject?): ApiResult = delegate.request(method, path, body)
    @JvmStatic fun request(method: String, path: String): ApiResult = delegate.request(method, path)

    @JvmStatic fun baseUrl(): String = configuredBase.trimEnd('/')

    /**
     * Compares scheme and host ignoring case, and the port exactly. A relative address has no
     * scheme, so it is rejected. An explicit :443 differs from an absent port, which URI reports
     * as -1. Input that cannot be parsed yields false.
     */
    @JvmStatic
    fun isFirstPartyAddress(address: String): Boolean = try {
        val uri = URI(address)
        val base = URI(configuredBase)
        uri.scheme.equals(base.scheme, true) && uri.host.equals(base.host, true) && uri.port == base.port
    } catch (_: Exception) { false }

    @JvmStatic
    @Throws(java.net.URISyntaxException::class)
    fun sessionCookie(): String? = cookieStore.cookieHeader(URI(baseUrl() + "/"))

    @JvmStatic fun hasSession(): Boolean = cookieStore.hasLandingSession()

    /**
     * Never returns the raw id. For example, "a=1; landing_session_id=abc" yields the lowercase
     * 64-character SHA-256 hex of "abc". A missing or blank id gives "signed-out".
     */
    @JvmStatic fun sessionIdentity(): String = sessionCookie()?.split(";")?.map { it.trim() }
        ?.firstOrNull { it.startsWith("landing_session_id=") }
        ?.substringAfter('=')?.takeIf(String::isNotBlank)
        ?.let { id -> MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) } }
        ?: "signed-out"

    @JvmStatic fun clearSession() = cookieStore.clearLandingSession()

}
