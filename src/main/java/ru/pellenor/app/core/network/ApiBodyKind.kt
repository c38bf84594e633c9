/*
 * Classifies a response body as absent, parsed JSON, plain text or unparsable JSON.
 */
package ru.pellenor.app.core.network

enum class ApiBodyKind { EMPTY, JSON, TEXT, INVALID_JSON }
