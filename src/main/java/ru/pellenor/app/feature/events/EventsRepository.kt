/*
 * Loads pages of public calendar events from the server and keeps each successful page both in an
 * in-memory map and in a private SharedPreferences file. fetch builds the query, calls ApiClient,
 * reshapes the reply into a flat JSON layout, parses that into a CalendarPage and stores it under
 * a key built from the base URL, the filters and the offset. When the request fails, it returns
 * the stored page together with the new error. cached reads the same two stores without touching
 * the network, trying the disk copy before the memory copy.
 */
package ru.pellenor.app.feature.events

import android.content.Context
import android.content.SharedPreferences

import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONObject

import ru.pellenor.app.core.navigation.AppRoute
import ru.pellenor.app.core.network.ApiBodyKind
import ru.pellenor.app.core.network.ApiClient
import ru.pellenor.app.core.network.RequestScope

object EventsRepository {
    /**
     * Sent as the limit parameter on every request.
     */
    private const val PAGE_SIZE = 30

    /**
     * savedAt is System.currentTimeMillis() at the moment the page was stored.
     */
    private data class Cached(val page: CalendarPage, val savedAt: Long)

    private const val PREFS = "public_calendar_cache"
    /**
     * Keyed by "$cacheKey|$offset", so each page offset of a filter set has its own entry.
     */
    private val cache = ConcurrentHashMap<String, Cached>()

    /**
     * The linked map keeps period, limit and offset first, and optional filters are added only
     * when non-null. For example, period "week", offset 30 and city "kazan" give
     * "/api/app/events?period=week&limit=30&offset=30&city=kazan".
     */
    @JvmStatic
    fun query(filters: AppRoute.EventFilters, offset: Int): String = linkedMapOf(
        "period" to filters.period, "limit" to PAGE_SIZE.toString(), "offset" to offset.toString()
    ).apply {
        filters.month?.let { put("month", it) }; filters.year?.let { put("year", it) }
        filters.category?.let { put("category", it) }; filters.organizer?.let { put("organizer", it) }
        filters.district?.let { put("district", it) }; filters.region?.let { put("region", it) }
        filters.city?.let { put("city", it) }
    }.entries.joinToString("&") { "${it.key.encode()}=${it.value.encode()}" }.let { "/api/app/events?$it" }

    /**
     * URLEncoder does form encoding and writes spaces as "+". A literal plus is already emitted as
     * %2B, so only spaces become %20.
     */
    private fun String.encode() = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

    /**
     * Fields are matched by position and joined with "|". A null filter becomes an empty string.
     * The base URL is part of the key, so pages from another server are never reused.
     */
    @JvmStatic
    fun cacheKey(filters: AppRoute.EventFilters): String = listOf(
        ApiClient.baseUrl(),
        filters.period,
        filters.month.orEmpty(),
        filters.year.orEmpty(),
        filters.category.orEmpty(),
        filters.organizer.orEmpty(),
        filters.district.orEmpty(),
        filters.region.orEmpty(),
        filters.city.orEmpty()
    ).joinToString("|")

    /**
     * Makes no network call. Memory is consulted only when the disk entry is missing or fails to
     * parse.
     */
    @JvmStatic
    fun cached(context: Context, filters: AppRoute.EventFilters, offset: Int): CalendarFetch? {
        val key = cacheKey(filters)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val disk = readCached(prefs, key, offset)
        val item = disk ?: cache["$key|$offset"] ?: return null
        return CalendarFetch(item.page, error = null, fromCache = true, savedAt = item.savedAt)
    }

    /**
     * Always issues the request. The fallback is read first so it is available if the request
     * fails.
     */
    @JvmStatic fun fetch(context: Context, filters: AppRoute.EventFilters, offset: Int, scope: RequestScope): CalendarFetch {
        val key = cacheKey(filters)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val disk = readCached(prefs, key, offset)
        val fallback = disk ?: cache["$key|$offset"]
        val response = request(filters, offset, scope)
        val page = response.page
        if (page != null) {
            val now = System.currentTimeMillis()
            cache["$key|$offset"] = Cached(page, now)
            writeCached(prefs, key, offset, page, now)
            // fromCache stays false from request, and only savedAt is filled in.
            return response.copy(savedAt = now)
        }
        // The stale page is flagged fromCache and carries the fresh error, so a caller can show
        // both.
        return if (fallback != null) CalendarFetch(fallback.page, error = response.error, fromCache = true, savedAt = fallback.savedAt)
        else response
    }

    private fun readCached(prefs: SharedPreferences, key: String, offset: Int): Cached? {
        val id = cacheId(key, offset)
        val raw = prefs.getString("$id|body", null) ?: return null
        // Falls back to 0 when the time entry is absent.
        val savedAt = prefs.getLong("$id|time", 0L)
        return try {
            parse(JSONObject(raw))?.let { Cached(it, savedAt) }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Writes exactly the layout that parse reads back, so a stored page survives a round trip.
     * apply() commits asynchronously.
     */
    private fun writeCached(prefs: SharedPreferences, key: String, offset: Int, page: CalendarPage, savedAt: Long) {
        val value = JSONObject()
            .put("events", JSONArray(page.events))
            .put("offset", page.offset)
            .put("nextOffset", page.nextOffset)
            .put("hasMore", page.hasMore)
            .put("categories", optionArray(page.categories))
            .put("organizers", optionArray(page.organizers))
            .put("districts", optionArray(page.districts))
            .put("regions", optionArray(page.regions))
            .put("cities", optionArray(page.cities))
            .put("pastYears", optionArray(page.pastYears))
            .toString()
        prefs.edit().putString("${cacheId(key, offset)}|body", value).putLong("${cacheId(key, offset)}|time", savedAt).apply()
    }

    /**
     * The name is the SHA-256 hex of the key plus the offset, so it has a fixed length whatever
     * the filter text. The mask turns a byte of -1 into "ff".
     */
    private fun cacheId(key: String, offset: Int): String =
        "page|" + MessageDigest.getInstance("SHA-256").digest("$key|$offset".toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun optionArray(options: List<CalendarOption>): JSONArray =
        JSONArray().also { array -> options.forEach { array.put(JSONObject().put("value", it.value).put("label", it.label)) } }

    /**
     * getJSONArray throws when "events" is missing, which makes the whole page null. A missing or
     * JSON-null nextOffset becomes null.
     */
    private fun parse(root: JSONObject): CalendarPage? = try {
        CalendarPage(
            root.getJSONArray("events").let { array -> (0 until array.length()).map { array.getJSONObject(it) } },
            root.optInt("offset"), if (root.isNull("nextOffset")) null else root.optInt("nextOffset"), root.optBoolean("hasMore"),
            root.optJSONArray("categories").cachedOptions(), root.optJSONArray("organizers").cachedOptions(),
            root.optJSONArray("districts").cachedOptions(), root.optJSONArray("regions").cachedOptions(),
            root.optJSONArray("cities").cachedOptions(), root.optJSONArray("pastYears").cachedOptions()
        )
    } catch (_: Exception) {
        null
    }

    /**
     * Entries that are not objects are dropped. A missing array yields an empty list.
     */
    private fun JSONArray?.cachedOptions(): List<CalendarOption> = this?.run {
        (0 until length()).mapNotNull { optJSONObject(it)?.let { item -> CalendarOption(item.optString("value"), item.optString("label")) } }
    } ?: emptyList()

    private fun request(filters: AppRoute.EventFilters, offset: Int, scope: RequestScope): CalendarFetch {
        val response = ApiClient.request("GET", query(filters, offset), null, false, scope)
        // Falls back to -1 when no status was received.
        val status = response.statusCode ?: -1
        val root = response.json
        // Transport failures and non-JSON bodies are reported before the status is checked.
        if (response.failure != null || response.bodyKind != ApiBodyKind.JSON || root == null) {
            return CalendarFetch(
                page = null,
                error = response.errorDescription(),
                fromCache = false
            )
        }
        // A 404 gets its own message. Any other non-2xx status uses the client's description.
        if (status !in 200..299) {
            return CalendarFetch(
                page = null,
                error = if (status == 404) "Календарь временно недоступен в этой версии сервера." else response.errorDescription(),
                fromCache = false
            )
        }
        return try {
            // Reshape the server response into the layout used by the page cache.
            val page = root.getJSONObject("page")
            // The offset falls back to the requested one when the server omits it.
            val normalized = JSONObject()
                .put("events", root.getJSONArray("events"))
                .put("offset", page.optInt("offset", offset))
                .put("nextOffset", page.opt("nextOffset"))
                .put("hasMore", page.optBoolean("hasMore", false))
                .put("categories", options(root.optJSONObject("filters")?.optJSONArray("categories"), "slug", "title"))
                .put("organizers", options(root.optJSONObject("filters")?.optJSONArray("organizers"), "key", "label"))
                .put("districts", options(root.optJSONObject("filters")?.optJSONObject("geography")?.optJSONArray("districts"), "slug", "name"))
                .put("regions", options(root.optJSONObject("filters")?.optJSONObject("geography")?.optJSONArray("regions"), "name", "name"))
                .put("cities", options(root.optJSONObject("filters")?.optJSONObject("geography")?.optJSONArray("cities"), "slug", "name"))
                .put("pastYears", options(root.optJSONObject("filters")?.optJSONArray("pastYears"), "year", "year", "total"))
            val parsed = parse(normalized)
            if (parsed == null) {
                CalendarFetch(page = null, error = "Сервер вернул неполный календарь. Повторите загрузку.", fromCache = false)
            } else {
                CalendarFetch(parsed, error = null, fromCache = false)
            }
        } catch (_: Exception) {
            CalendarFetch(
                page = null,
                error = "Сервер вернул неполный календарь. Повторите загрузку.",
                fromCache = false
            )
        }
    }

    /**
     * Converts server filter items into {value, label} objects. Items with a blank value, or a
     * value that optString renders as the text "null", are skipped. A blank or "null" label falls
     * back to the value. For example, {"slug":"music","title":null} gives label "music". When
     * countKey is set and the item has {"total":12}, the label becomes "label · 12". A missing
     * count reads as -1 and leaves the label unchanged.
     */
    private fun options(
        array: JSONArray?,
        valueKey: String,
        labelKey: String,
        countKey: String? = null
    ): JSONArray {
        val result = JSONArray()
        if (array == null) return result
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val value = item.optString(valueKey)
            if (value.isBlank() || value == "null") continue
            val rawLabel = item.optString(labelKey, value)
            val label = if (rawLabel == "null" || rawLabel.isBlank()) value else rawLabel
            val count = countKey?.let { item.optInt(it, -1) } ?: -1
            result.put(JSONObject()
                .put("value", value)
                .put("label", if (count >= 0) "$label · $count" else label)
            )
        }
        return result
    }
}
