/*
 * Names the ways a request can fail, each mapped to a message by ApiResult.
 */
package ru.pellenor.app.core.network

enum class ApiFailureKind { NETWORK, TIMEOUT, INVALID_REQUEST, INVALID_RESPONSE, CANCELLED }
