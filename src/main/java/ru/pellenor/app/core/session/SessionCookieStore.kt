/*
 * Abstracts a cookie store for first-party requests and tracks a landing session cookie.
 */
package ru.pellenor.app.core.session

import java.net.URI

interface SessionCookieStore {
    fun cookieHeader(requestUri: URI): String?
    fun acceptSetCookies(requestUri: URI, values: List<String>)
    fun hasLandingSession(): Boolean
    fun clearLandingSession()
}
