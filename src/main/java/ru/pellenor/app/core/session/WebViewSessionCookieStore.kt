/*
 * Keeps session cookies in the shared Android WebView cookie jar, limited to the base URL's
 * origin, so native requests and web views share one session. Incoming Set-Cookie values are
 * written and flushed. The landing session cookie can be checked for a non-blank value and
 * expired.
 */
package ru.pellenor.app.core.session

import android.webkit.CookieManager

import java.net.URI

class WebViewSessionCookieStore(private val baseUrl: String) : SessionCookieStore {
    private val baseUri = URI("${baseUrl.trimEnd(*charArrayOf())}/")

    override fun cookieHeader(requestUri: URI): String? =
        if (isFirstParty(requestUri)) CookieManager.getInstance().getCookie(requestUri.toString()) else null

    override fun acceptSetCookies(requestUri: URI, values: List<String>) {
        if (!isFirstParty(requestUri)) return
        val manager = CookieManager.getInstance()
        // Blank values are dropped, and flush writes the stored cookies to persistent storage.
        values.filter { it.isNotBlank() }.forEach { manager.setCookie(requestUri.toString(), it) }
        manager.flush()
    }

    override fun hasLandingSession(): Boolean =
        cookieHeader(baseUri)?.split(*charArrayOf())?.any {
            it.trim().startsWith("landing_session_id=") && it.trim().substringAfter('=').isNotBlank()
        } == true

    override fun clearLandingSession() {
        val host = baseUri.host.orEmpty()
        // Without a host there is no cookie origin to target, so nothing is expired.
        if (host.isBlank()) return
        // Expire the shared-domain cookie as well as the host-only one
        val domain = if (host == "eventhub.example" || host.endsWith(".eventhub.example")) {
            "; Domain=.eventhub.example"
        } else ""
        val manager = CookieManager.getInstance()
        manager.setCookie(baseUri.toString(), "landing_session_id=; Max-Age=0; Path=/$domain")
        // When a Domain attribute was added, a second host-only expiry follows, because a domain
        // cookie and a host-only cookie are separate entries.
        if (domain.isNotEmpty()) manager.setCookie(baseUri.toString(), "landing_session_id=; Max-Age=0; Path=/")
        manager.flush()
    }

    /**
     * Scheme and host ignore case, but ports compare as parsed: an unstated port is -1, so an
     * explicit :443 does not match a base URL without a port.
     */
    private fun isFirstParty(uri: URI): Boolean =
        uri.scheme.equals(baseUri.scheme, ignoreCase = true) &&
            uri.host.equals(baseUri.host, ignoreCase = true) &&
            uri.port == baseUri.port
}
