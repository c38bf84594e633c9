/*
 * Checks SessionResponsePolicy's two judgements on API answers: whether an email sign-in start was
 * confirmed, and whether a new session was set up. Each case changes one input of an otherwise
 * passing answer to show that input is required.
 */
package ru.pellenor.app.core.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import ru.pellenor.app.core.network.ApiBodyKind;
import ru.pellenor.app.core.network.ApiFailureKind;
import ru.pellenor.app.core.network.ApiResult;

public class SessionResponsePolicyTest {
    /**
     * Builds a result with the given status, kind, failure and cookie-updated flag, and a JSON
     * body holding a single boolean, the confirmed flag.
     */
    private static ApiResult answer(int status, ApiBodyKind kind, boolean confirmed, ApiFailureKind failure, boolean cookie) throws Exception {
        return new ApiResult(status, "application/json", kind, new JSONObject().put("", confirmed), null, failure, cookie);
    }

    @Test
    public void emailStartNeedsAConfirmingJsonOk() throws Exception {
        // The email start needs exactly 200, a JSON body, the flag true and no failure. Any one of
        // these missing fails it.
        assertTrue(SessionResponsePolicy.confirmsEmailStart(answer(200, ApiBodyKind.JSON, true, null, false)));
        assertFalse(SessionResponsePolicy.confirmsEmailStart(answer(200, ApiBodyKind.JSON, false, null, false)));
        assertFalse(SessionResponsePolicy.confirmsEmailStart(answer(201, ApiBodyKind.JSON, true, null, false)));
        assertFalse(SessionResponsePolicy.confirmsEmailStart(answer(200, ApiBodyKind.TEXT, true, null, false)));
        assertFalse(SessionResponsePolicy.confirmsEmailStart(answer(200, ApiBodyKind.JSON, true, ApiFailureKind.INVALID_RESPONSE, false)));
    }

    @Test
    public void newSessionNeedsANewCookieThatIsKept() throws Exception {
        // A new session also needs the cookie-updated flag and the second argument true. A 401
        // fails even with both.
        assertTrue(SessionResponsePolicy.confirmsNewSession(answer(200, ApiBodyKind.JSON, true, null, true), true));
        assertFalse(SessionResponsePolicy.confirmsNewSession(answer(200, ApiBodyKind.JSON, true, null, false), true));
        assertFalse(SessionResponsePolicy.confirmsNewSession(answer(200, ApiBodyKind.JSON, true, null, true), false));
        assertFalse(SessionResponsePolicy.confirmsNewSession(answer(401, ApiBodyKind.JSON, true, null, true), true));
    }
}
