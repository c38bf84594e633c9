/*
 * Builds checked request paths for the public protocol API, fetches them through ApiClient, and
 * keeps the last valid JSON body for each path in private SharedPreferences. The path builders use
 * require, so bad ids, page sizes or slugs throw IllegalArgumentException before any request is
 * made. fetch checks for cancellation and reads the cache first. It then sends a GET and checks
 * the body against the shape expected for that path. A valid body is stored with its save time; a
 * failed or invalid response falls back to the cached copy, which carries the new error and
 * status.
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

object ProtocolRepository {
  /**
   * json is null when there is no usable data. savedAt is epoch milliseconds. Copies made from a
   * cached result keep isFromCache true.
   */
  data class FetchResult(val json: JSONObject?, val error: String?, val isFromCache: Boolean, val savedAt: Long?, val httpStatus: Int?)
  private const val PREFS = "public_protocol_cache_v1"
  @JvmStatic fun catalogPath(limit: Int, offset: Int, search: String? = null, category: String? = null, year: Int? = null): String {
    // linkedMapOf keeps the parameters in insertion order, so equal arguments always build the
    // same string. This matters because the cache key is a hash of the whole path. For example,
    // limit 20, offset 0 and search " ski " give
    // "/api/app/protocols?limit=20&offset=0&search=ski". A blank category and a null year are left
    // out.
    require(limit in 1..50 && offset >= 0) { "Invalid protocol page" }; val q = linkedMapOf("limit" to limit.toString(), "offset" to offset.toString()); search?.trim()?.takeIf{it.isNotEmpty()}?.let{q["search"]=it}; category?.takeIf{it.isNotBlank()}?.let{q["category"]=it}; year?.let{q["year"]=it.toString()}; return "/api/app/protocols?" + q.entries.joinToString("&"){"${encode(it.key)}=${encode(it.value)}"} }
  @JvmStatic fun eventPath(eventId: Long): String { require(eventId > 0L); return "/api/app/protocols/events/$eventId" }
  @JvmStatic fun resultsSlugPath(slug: String): String { require(isSafeSlug(slug)); return "/api/app/protocols/results/${encode(slug)}" }
  @JvmStatic fun archivePath(slug: String): String { require(isSafeSlug(slug)); return "/api/app/protocols/archives/${encode(slug)}" }
  @JvmStatic fun eventResultsPath(eventId: Long, raceId: Long, limit: Int, offset: Int, search: String? = null, category: String? = null): String { require(eventId > 0L && raceId > 0L && limit in 1..50 && offset >= 0); val q = linkedMapOf("limit" to limit.toString(), "offset" to offset.toString()); search?.trim()?.takeIf{it.isNotEmpty()}?.let{q["search"]=it}; category?.takeIf{it.isNotBlank()}?.let{q["category"]=it}; return "/api/app/protocols/events/$eventId/races/$raceId/results?" + q.entries.joinToString("&"){"${encode(it.key)}=${encode(it.value)}"} }
  /**
   * The limit parameter means this path always has a "?". That lets it match the archive-results
   * pattern in validate.
   */
  @JvmStatic fun archiveResultsPath(slug: String, year: Int, tableIndex: Int, limit: Int, offset: Int, search: String? = null): String { require(isSafeSlug(slug) && year in 1900..2100 && tableIndex >= 0 && limit in 1..50 && offset >= 0); val q = linkedMapOf("limit" to limit.toString(), "offset" to offset.toString()); search?.trim()?.takeIf{it.isNotEmpty()}?.let{q["search"]=it}; return "/api/app/protocols/archives/${encode(slug)}/$year/$tableIndex?" + q.entries.joinToString("&"){"${encode(it.key)}=${encode(it.value)}"} }
  @JvmStatic fun fetch(context: Context, path: String, scope: RequestScope?): FetchResult {
    // Cancellation is checked before the cache or the network is touched, so the result has no
    // status.
    if (scope?.isCancelled == true || Thread.currentThread().isInterrupted) return FetchResult(null, ERROR_CANCELLED, false, null, null)
    // The cache is read before the request so that a failed response can fall back to it.
    val cached = cached(context, path); val r = ApiClient.request("GET", path, null, false, scope)
    // A cancel that arrives during the call discards even a successful response, and nothing is
    // cached.
    if (scope?.isCancelled == true || Thread.currentThread().isInterrupted || r.failure == ApiFailureKind.CANCELLED) return FetchResult(null, ERROR_CANCELLED, false, null, r.statusCode)
    // A non-2xx status, a transport failure, a non-JSON body or a missing body all count as
    // failure. The cached result is returned with the new error and status, and it keeps its old
    // savedAt.
    val body = r.json; if (r.statusCode !in 200..299 || r.failure != null || r.bodyKind != ApiBodyKind.JSON || body == null) { val err = r.errorDescription(); return cached?.copy(error = err, httpStatus = r.statusCode) ?: FetchResult(null, err, false, null, r.statusCode) }
    // validate returns null only for a valid body. In that case the body and timestamp are written
    // under the hashed key with apply. savedAt is non-null here because it was just set.
    val invalid = validate(path, body) ?: return FetchResult(body, null, false, System.currentTimeMillis(), r.statusCode).also { result -> context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key(path), body.toString()).putLong(key(path)+":time", result.savedAt!!).apply() }
    return cached?.copy(error = invalid, httpStatus = r.statusCode) ?: FetchResult(null, invalid, false, null, r.statusCode)
  }
  /**
   * Stored JSON that no longer parses or validates gives null instead of a cache hit. A hit
   * reports status 200, and a missing time reads as 0.
   */
  @JvmStatic fun cached(context: Context, path: String): FetchResult? { val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); return prefs.getString(key(path), null)?.let { try { val obj = JSONObject(it); if (validate(path, obj) == null) FetchResult(obj, null, true, prefs.getLong(key(path)+":time", 0L), 200) else null } catch (_: Exception) { null } } }
  /**
   * Returns null when the body fits the shape for its path, and ERROR_INVALID otherwise; a missing
   * key throws and also maps to ERROR_INVALID. The branch order matters. For example,
   * "/api/app/protocols/events/5/races/7/results?limit=20&offset=0" is checked for page and
   * results before it can reach the events branch.
   */
  @JvmStatic fun validate(path: String, body: JSONObject): String? = try {
    // nextOffset only has to be present; its value may be null.
    fun hasPage(page: JSONObject): Boolean = page.opt("limit") is Number && page.opt("offset") is Number && page.opt("totalCount") is Number && page.opt("hasMore") is Boolean && page.has("nextOffset")
    fun allObjects(a: JSONArray) = (0 until a.length()).all { a.optJSONObject(it) != null }
    when { path.startsWith("/api/app/protocols?") -> { val page=body.getJSONObject("page"); val items=body.getJSONArray("items"); if(!allObjects(items)||!hasPage(page)) ERROR_INVALID else null }
      path.substringBefore('?').contains("/races/") && path.substringBefore('?').endsWith("/results") || Regex("/api/app/protocols/archives/[^/]+/\\d+/\\d+\\?.*").matches(path) -> { val page=body.getJSONObject("page"); val results=body.getJSONArray("results"); if(!allObjects(results)||!hasPage(page)) ERROR_INVALID else null }
      Regex("/api/app/protocols/archives/[^/?]+").matches(path) -> { val years=body.getJSONArray("years"); if(!allObjects(years)) ERROR_INVALID else null }
      // Detail bodies need a type of "event" or "archive-event", an event with an id, and a races
      // array of objects.
      path.startsWith("/api/app/protocols/events/") || path.startsWith("/api/app/protocols/results/") -> { val t=body.optString("type"); val event=if(t in setOf("event","archive-event")) body.getJSONObject("event") else null; if(event?.has("id")!=true||!allObjects(body.getJSONArray("races"))) ERROR_INVALID else null }
      else -> ERROR_INVALID } } catch (_: Exception) { ERROR_INVALID }
  private fun isSafeSlug(value: String) = Regex("[a-z0-9][a-z0-9-]{0,119}").matches(value)
  /**
   * The key is the lowercase hex SHA-256 of the path, so each distinct query string gets its own
   * entry.
   */
  private fun key(path: String) = "protocol:" + MessageDigest.getInstance("SHA-256").digest(path.toByteArray(Charsets.UTF_8)).joinToString(""){"%02x".format(it)}
  private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
  private const val ERROR_INVALID = "Сервер вернул некорректный протокол. Повторите загрузку."
  private const val ERROR_CANCELLED = "Запрос отменён."
}
