/*
 * Loads race details and participant pages from the app API, checks each JSON payload against a
 * fixed shape, and keeps the last valid payload for each request path in shared preferences. The
 * public fetch methods build a path and pass it with a validator to the private fetch. That method
 * reads any valid cached entry, sends a GET through ApiClient, and validates and saves a
 * successful response. On 5xx statuses, or on network and timeout failures that carry no status,
 * it returns the older cached payload marked as from cache. Cancellation through RequestScope or a
 * thread interrupt is checked before the request, after it, and before saving or returning the
 * cache.
 */
package ru.pellenor.app.feature.events

import android.content.Context
import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import ru.pellenor.app.core.network.ApiBodyKind
import ru.pellenor.app.core.network.ApiClient
import ru.pellenor.app.core.network.ApiFailureKind
import ru.pellenor.app.core.network.RequestScope

object EventDetailRepository {
    /**
     * json is null on every failure or cancellation, and error is null only on success. For cached
     * results, savedAt is the time of the original save and httpStatus is the stored status.
     */
    data class FetchResult(
        val json: JSONObject?,
        val error: String?,
        val isFromCache: Boolean,
        val savedAt: Long?,
        val httpStatus: Int?
    )

    @JvmStatic
    fun detailPath(eventId: Long): String {
        /**
         * Throws IllegalArgumentException for zero or negative ids. fetch also compares paths
         * against this string to tell detail requests from participant requests.
         */
        require(eventId > 0) { "eventId must be positive" }
        return "/api/app/events/$eventId"
    }

    @JvmStatic
    fun participantsPath(
        eventId: Long,
        limit: Int,
        offset: Int,
        search: String?,
        category: String?,
        startGroup: String?,
        sort: String?,
        order: String?
    ): String {
        require(eventId > 0) { "eventId must be positive" }
        require(limit in 1..100) { "limit must be between 1 and 100" }
        require(offset >= 0) { "offset must not be negative" }
        // A linked map keeps limit and offset first and the optional keys in a fixed order, so the
        // same arguments always give the same path and therefore the same cache key. For example,
        // eventId 7, limit 20, offset 0 and search "a b" give
        // /api/app/events/7/participants?limit=20&offset=0&search=a%20b.
        val values = linkedMapOf(
            "limit" to limit.toString(),
            "offset" to offset.toString()
        )
        // Null or empty filters are left out of the query, but a string of spaces is still sent.
        if (!search.isNullOrEmpty()) values["search"] = search
        if (!category.isNullOrEmpty()) values["category"] = category
        if (!startGroup.isNullOrEmpty()) values["startGroup"] = startGroup
        if (!sort.isNullOrEmpty()) values["sort"] = sort
        if (!order.isNullOrEmpty()) values["order"] = order
        return "/api/app/events/$eventId/participants?" +
            values.entries.joinToString("&") { (key, value) ->
                encode(key) + "=" + encode(value)
            }
    }

    /**
     * The detail validator also checks that event.id in the payload equals eventId.
     */
    @JvmStatic
    fun fetchDetail(
        context: Context,
        eventId: Long,
        scope: RequestScope?
    ): FetchResult = fetch(
        context,
        eventId,
        detailPath(eventId),
        scope,
        ::validateDetailPayload
    )

    /**
     * Reads only the local cache and never the network; it returns null when nothing valid is
     * stored.
     */
    @JvmStatic
    fun cachedDetail(context: Context, eventId: Long): FetchResult? =
        cached(context, eventId, detailPath(eventId), ::validateDetailPayload)

    /**
     * The participants validator ignores the event id, so only the path ties the page to its
     * event.
     */
    @JvmStatic
    fun fetchParticipants(
        context: Context,
        eventId: Long,
        limit: Int,
        offset: Int,
        search: String?,
        category: String?,
        startGroup: String?,
        sort: String?,
        order: String?,
        scope: RequestScope?
    ): FetchResult = fetch(
        context,
        eventId,
        participantsPath(eventId, limit, offset, search, category, startGroup, sort, order),
        scope
    ) { _, payload -> validateParticipantsPayload(payload) }

    @JvmStatic
    fun cachedParticipants(
        context: Context,
        eventId: Long,
        limit: Int,
        offset: Int,
        search: String?,
        category: String?,
        startGroup: String?,
        sort: String?,
        order: String?
    ): FetchResult? = cached(
        context,
        eventId,
        participantsPath(eventId, limit, offset, search, category, startGroup, sort, order)
    ) { _, payload -> validateParticipantsPayload(payload) }

    /**
     * Returns null when the payload is valid and the incomplete-data message otherwise. A missing
     * required object or array makes getJSONObject or getJSONArray throw, and the catch below
     * turns that into the same message.
     */
    @JvmStatic
    fun validateDetailPayload(eventId: Long, root: JSONObject): String? {
        return try {
            val event = root.getJSONObject("event")
            // The id must be a JSON number, so a string such as "5" is rejected. toLong drops any
            // fraction before the comparison.
            val id = event.opt("id") as? Number ?: return ERROR_INVALID
            if (id.toLong() != eventId ||
                event.opt("title") !is String ||
                event.optString("title").isBlank() ||
                event.opt("canonicalUrl") !is String ||
                event.optString("canonicalUrl").isBlank()
            ) {
                return ERROR_INVALID
            }
            // Schedule is a section object with a status and items, not a plain array, so
            // hasSectionItems checks it.
            if (!root.getJSONArray("description").allObjects() ||
                !root.getJSONArray("distances").allObjects() ||
                !root.getJSONArray("program").allObjects() ||
                !root.getJSONObject("schedule").hasSectionItems() ||
                !root.getJSONArray("links").allObjects()
            ) return ERROR_INVALID

            val media = root.getJSONObject("media")
            if (!media.getJSONArray("videos").allStrings() ||
                !media.getJSONObject("albums").hasSectionItems()
            ) return ERROR_INVALID

            val registration = root.getJSONObject("registration")
            val registrationMode = registration.hasStringIn(
                "mode", "internal", "external", "unavailable"
            )
            val registrationState = registration.hasStringIn(
                "state", "open", "closed", "available", "unavailable"
            )
            if (!registrationMode || !registrationState ||
                !registration.hasNullableString("url") ||
                !registration.hasOptionalNullableString("reason")
            ) return ERROR_INVALID

            val protocol = root.getJSONObject("protocol")
            if (!protocol.hasStatus("available", "empty", "unavailable")) return ERROR_INVALID
            // While the protocol is available or empty, the resultCount key must be present: opt
            // returns Kotlin null for a missing key, which is neither JSONObject.NULL nor a
            // Number.
            if (protocol.optString("status") != "unavailable") {
                if (!protocol.has("hasResults") || protocol.isNull("hasResults") ||
                    protocol.get("hasResults") !is Boolean ||
                    !protocol.getJSONArray("races").allObjects()
                ) return ERROR_INVALID
                val resultCount = protocol.opt("resultCount")
                if (resultCount != JSONObject.NULL && resultCount !is Number) return ERROR_INVALID
                if (!protocol.hasNullableString("url")) return ERROR_INVALID
            } else if (!protocol.hasNonBlankString("reason") ||
                !protocol.hasOptionalField("hasResults") { it is Boolean } ||
                !protocol.hasOptionalArray("races") ||
                !protocol.hasOptionalNullableNumber("resultCount") ||
                !protocol.hasOptionalNullableString("url")
            ) return ERROR_INVALID

            // An unavailable participants section must give a non-blank reason, and its url may be
            // left out. Any other status needs a url key, whose value may be null.
            val participants = root.getJSONObject("participants")
            if (!participants.hasStatus("available", "empty", "unavailable")) return ERROR_INVALID
            if (participants.optString("status") == "unavailable") {
                if (!participants.hasNonBlankString("reason") ||
                    !participants.hasOptionalNullableString("url")
                ) return ERROR_INVALID
            } else if (!participants.hasNullableString("url")) return ERROR_INVALID
            null
        } catch (_: Exception) {
            ERROR_INVALID
        }
    }

    @JvmStatic
    fun validateParticipantsPayload(root: JSONObject): String? {
        return try {
            val section = root.getJSONObject("section")
            if (!section.hasStatus("available", "empty", "unavailable")) return ERROR_INVALID
            if (section.optString("status") == "unavailable" &&
                !section.hasNonBlankString("reason")
            ) return ERROR_INVALID
            // ungroupedCount must be a number, and a missing key fails because opt returns null.
            if (!root.getJSONArray("participants").allObjects() ||
                !root.getJSONArray("groups").allObjects() ||
                root.opt("ungroupedCount") !is Number
            ) return ERROR_INVALID
            val page = root.getJSONObject("page")
            if (page.opt("limit") !is Number || page.opt("offset") !is Number ||
                page.opt("totalCount") !is Number || page.opt("hasMore") !is Boolean ||
                !page.has("nextOffset")
            ) return ERROR_INVALID
            // nextOffset must be present, with a value that is either JSON null or a number.
            val nextOffset = page.opt("nextOffset")
            if (nextOffset != JSONObject.NULL && nextOffset !is Number) return ERROR_INVALID
            null
        } catch (_: Exception) {
            ERROR_INVALID
        }
    }

    private fun fetch(
        context: Context,
        eventId: Long,
        path: String,
        scope: RequestScope?,
        validator: (Long, JSONObject) -> String?
    ): FetchResult {
        // Returns before touching the cache or the network if the caller has already cancelled.
        if (scope?.isCancelled == true || Thread.currentThread().isInterrupted) {
            return cancelled()
        }
        // The cache is read before the request so that a fallback is ready if the server or
        // network fails.
        val cached = cached(context, eventId, path, validator)
        val response = ApiClient.request("GET", path, null, false, scope)
        if (scope?.isCancelled == true || Thread.currentThread().isInterrupted ||
            response.failure == ApiFailureKind.CANCELLED
        ) return cancelled(response.statusCode)

        // A 2xx status still does not count as success if ApiClient reported a failure kind.
        val isExactHttpSuccess =
            response.statusCode in 200..299 && response.failure == null
        // A 2xx JSON body that fails validation returns the invalid-data error without falling
        // back to the cache or overwriting it. A 2xx body that is not JSON takes the error path
        // below.
        if (isExactHttpSuccess && response.bodyKind == ApiBodyKind.JSON) {
            val payload = response.json
            if (payload != null && validator(eventId, payload) == null) {
                // Checks again before saving, so that a cancelled request never writes to the
                // cache.
                if (scope?.isCancelled == true || Thread.currentThread().isInterrupted) {
                    return cancelled(response.statusCode)
                }
                val savedAt = System.currentTimeMillis()
                // The status is non-null here because it passed the 200..299 check.
                save(context, path, payload, response.statusCode!!, savedAt)
                return FetchResult(payload, null, false, savedAt, response.statusCode)
            }
            return FetchResult(null, ERROR_INVALID, false, null, response.statusCode)
        }

        // A 404 counts as not found only for the detail path. A 404 on a participants page uses
        // the generic error description.
        val error = if (response.statusCode == 404 && path == detailPath(eventId)) {
            ERROR_NOT_FOUND
        } else {
            response.errorDescription()
        }
        // Once the event is gone, its cached details and every cached participant page for it are
        // dropped, so no later fallback can show them.
        if (response.statusCode == 404 && path == detailPath(eventId)) {
            removeEventCache(context, eventId)
        }
        val statusCode = response.statusCode
        // Stale cached data may be shown on server errors or when the network is unreachable
        val shouldUseCache =
            (statusCode != null && statusCode >= 500) ||
                (statusCode == null &&
                    (response.failure == ApiFailureKind.NETWORK ||
                        response.failure == ApiFailureKind.TIMEOUT))
        // For example, a 503 with a valid cached entry returns the old JSON and its savedAt, with
        // isFromCache true, httpStatus 503 and the error text. A 4xx response never uses the
        // cache.
        if (shouldUseCache && cached?.json != null) {
            if (scope?.isCancelled == true || Thread.currentThread().isInterrupted) {
                return cancelled(response.statusCode)
            }
            return cached.copy(
                error = error,
                isFromCache = true,
                httpStatus = response.statusCode
            )
        }
        return FetchResult(null, error, false, null, response.statusCode)
    }

    /**
     * Returns null if there is no JSON string, if savedAt is missing or zero, or if parsing or
     * validation fails. A missing status defaults to 200.
     */
    private fun cached(
        context: Context,
        eventId: Long,
        path: String,
        validator: (Long, JSONObject) -> String?
    ): FetchResult? {
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = cacheId(path)
        val raw = prefs.getString("$id|json", null) ?: return null
        val savedAt = prefs.getLong("$id|savedAt", 0L).takeIf { it > 0L } ?: return null
        val status = prefs.getInt("$id|status", 200)
        return try {
            val json = JSONObject(raw)
            if (validator(eventId, json) == null) {
                FetchResult(json, null, true, savedAt, status)
            } else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Writes the JSON, the save time and the status under the same cacheId prefix. apply writes
     * asynchronously, so the call returns before the data reaches disk.
     */
    private fun save(
        context: Context,
        path: String,
        payload: JSONObject,
        status: Int,
        savedAt: Long
    ) {
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = cacheId(path)
        prefs.edit()
            .putString("$id|json", payload.toString())
            .putLong("$id|savedAt", savedAt)
            .putInt("$id|status", status)
            .apply()
    }

    /**
     * Prefixing keys with a hash of the base URL keeps entries from different servers apart. The
     * event id stays readable in detail and participant keys so that removeEventCache can match by
     * prefix, and the path hash separates pages and filters. For example, /api/app/events/7
     * becomes base|detail|7.
     */
    private fun cacheId(path: String): String {
        val base = digest(ApiClient.baseUrl())
        Regex("^/api/app/events/([1-9][0-9]*)$").matchEntire(path)?.let {
            return "$base|detail|${it.groupValues[1]}"
        }
        Regex("^/api/app/events/([1-9][0-9]*)/participants\\?").find(path)?.let {
            return "$base|participants|${it.groupValues[1]}|${digest(path)}"
        }
        return "$base|other|${digest(path)}"
    }

    /**
     * Only keys for this event under the current base URL are removed; entries for other events
     * and other servers stay. Every stored key ends in |json, |savedAt or |status after its
     * cacheId, which is why the prefixes end with a bar.
     */
    private fun removeEventCache(context: Context, eventId: Long) {
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val base = digest(ApiClient.baseUrl())
        val detailPrefix = "$base|detail|$eventId|"
        val participantsPrefix = "$base|participants|$eventId|"
        val editor = prefs.edit()
        prefs.all.keys
            .filter { key ->
                key.startsWith(detailPrefix) || key.startsWith(participantsPrefix)
            }
            .forEach { editor.remove(it) }
        editor.apply()
    }

    /**
     * The status is passed through when the response arrived before cancellation was noticed.
     */
    private fun cancelled(httpStatus: Int? = null) = FetchResult(
        null,
        ERROR_CANCELLED,
        false,
        null,
        httpStatus
    )

    /**
     * Gives the lowercase hex SHA-256 of the UTF-8 bytes, a fixed 64 characters for any input.
     */
    private fun digest(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it.toInt().and(0xff)) }

    /**
     * URLEncoder turns spaces into plus signs, which are then replaced with %20. A literal plus
     * was already encoded as %2B, so this replacement does not touch it.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
        .replace("+", "%20")

    /**
     * An empty array passes, while a null or non-object element fails.
     */
    private fun JSONArray.allObjects(): Boolean = (0 until length()).all {
        optJSONObject(it) != null
    }

    /**
     * JSON null elements fail because JSONObject.NULL is not a String.
     */
    private fun JSONArray.allStrings(): Boolean = (0 until length()).all {
        get(it) is String
    }

    private fun JSONObject.hasStatus(vararg values: String): Boolean =
        hasStringIn("status", *values)

    private fun JSONObject.hasStringIn(key: String, vararg values: String): Boolean =
        opt(key) is String && optString(key) in values

    /**
     * The key must be present, but its value may be JSON null.
     */
    private fun JSONObject.hasNullableString(key: String): Boolean =
        has(key) && (isNull(key) || opt(key) is String)

    /**
     * Unlike hasNullableString, this also accepts a key that is missing.
     */
    private fun JSONObject.hasOptionalNullableString(key: String): Boolean =
        !has(key) || isNull(key) || opt(key) is String

    private fun JSONObject.hasNonBlankString(key: String): Boolean =
        opt(key) is String && optString(key).isNotBlank()

    /**
     * The validator runs only when the value is present and not null.
     */
    private fun JSONObject.hasOptionalField(
        key: String,
        validator: (Any) -> Boolean
    ): Boolean = !has(key) || isNull(key) || opt(key)?.let(validator) == true

    private fun JSONObject.hasOptionalArray(key: String): Boolean =
        !has(key) || isNull(key) || optJSONArray(key)?.allObjects() == true

    private fun JSONObject.hasOptionalNullableNumber(key: String): Boolean =
        !has(key) || isNull(key) || opt(key) is Number

    /**
     * An unavailable section needs a reason, and its items and url are optional. An empty or
     * available section must have an items array of objects, which may be empty.
     */
    private fun JSONObject.hasSectionItems(): Boolean {
        if (!hasStatus("empty", "available", "unavailable")) return false
        return if (optString("status") == "unavailable") {
            hasNonBlankString("reason") &&
                hasOptionalArray("items") &&
                hasOptionalNullableString("url")
        } else optJSONArray("items")?.allObjects() == true
    }

    private const val PREFS = "public_event_detail_cache_v1"
    private const val ERROR_INVALID = "Сервер вернул неполные данные гонки. Повторите загрузку."
    private const val ERROR_NOT_FOUND = "Гонка не найдена или больше недоступна."
    private const val ERROR_CANCELLED = "Запрос отменён."
}
