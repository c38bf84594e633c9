/*
 * Null-safe readers for ApiResult, where a missing status code reads as 0 and missing JSON as a
 * new empty JSONObject.
 */
package ru.pellenor.app.core.network;

import org.json.JSONObject;

public final class ApiResults {
    private ApiResults() {}

    public static int status(ApiResult result) {
        return result.getStatusCode() == null ? 0 : result.getStatusCode();
    }

    public static JSONObject body(ApiResult result) {
        return result.getJson() == null ? new JSONObject() : result.getJson();
    }
}
