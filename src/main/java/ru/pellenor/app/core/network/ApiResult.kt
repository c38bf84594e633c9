/*
 * Holds the outcome of one request. It is either a transport failure with no status, built by
 * transportFailure, or an HTTP response with its status, content type and body. errorDescription
 * turns either case into a message for the user.
 */
package ru.pellenor.app.core.network

import org.json.JSONObject

data class ApiResult(
    val statusCode: Int?,
    val contentType: String?,
    val bodyKind: ApiBodyKind,
    val json: JSONObject?,
    val text: String?,
    val failure: ApiFailureKind?,
    val sessionCookieUpdated: Boolean = false,
) {
    fun jsonOrEmpty(): JSONObject = json ?: JSONObject()
    val hasHttpResponse: Boolean
        get() = statusCode != null

    /**
     * The order of checks matters. Failures and unparsable JSON take precedence over any status.
     * 401 is checked before the 4xx range, and 5xx before 4xx. A 204 gives an empty message, and
     * any other status without a failure falls through to the generic text.
     */
    fun errorDescription(): String {
        return when {
            failure == ApiFailureKind.TIMEOUT -> "Время ожидания ответа истекло."
            failure == ApiFailureKind.NETWORK -> "Нет связи с сервером. Проверьте интернет."
            failure == ApiFailureKind.CANCELLED -> "Запрос отменён."
            failure == ApiFailureKind.INVALID_REQUEST -> "Некорректный адрес запроса."
            failure == ApiFailureKind.INVALID_RESPONSE || bodyKind == ApiBodyKind.INVALID_JSON -> "Сервер вернул некорректный ответ."
            statusCode == 401 -> "Войдите в аккаунт."
            statusCode == 204 -> ""
            statusCode != null && statusCode >= 500 -> "Ошибка сервера ($statusCode). Попробуйте позже."
            statusCode != null && statusCode >= 400 -> "Запрос отклонён ($statusCode)."
            else -> "Не удалось выполнить запрос."
        }
    }

    companion object {
        @JvmStatic
        fun transportFailure(kind: ApiFailureKind): ApiResult =
            ApiResult(null, null, ApiBodyKind.EMPTY, null, null, kind)
    }
}
