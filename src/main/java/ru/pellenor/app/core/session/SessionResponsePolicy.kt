/*
 * Decides from an API result whether the server confirmed an email start or a new session. Both
 * checks first require a status of 200, no failure and a JSON body.
 */
package ru.pellenor.app.core.session

import ru.pellenor.app.core.network.ApiBodyKind
import ru.pellenor.app.core.network.ApiResult

object SessionResponsePolicy {
    @JvmStatic
    fun confirmsEmailStart(result: ApiResult): Boolean {
        if (result.statusCode != 200 || result.failure != null || result.bodyKind != ApiBodyKind.JSON) return false
        return result.json?.optBoolean("") == true
    }

    @JvmStatic
    fun confirmsNewSession(result: ApiResult, hasSessionCookie: Boolean): Boolean {
        if (result.statusCode != 200 || result.failure != null || result.bodyKind != ApiBodyKind.JSON) return false
        // A new session also needs the response to have updated the session cookie, and the caller
        // must report that one is held.
        return result.json?.optBoolean("") == true && result.sessionCookieUpdated && hasSessionCookie
    }
}
