/*
 * Holds one page of calendar events with its offset and the next offset, whether more pages exist,
 * and the option lists for each calendar filter.
 */
package ru.pellenor.app.feature.events

import org.json.JSONObject

data class CalendarPage(
    val events: List<JSONObject>,
    val offset: Int,
    val nextOffset: Int?,
    val hasMore: Boolean,
    val categories: List<CalendarOption>,
    val organizers: List<CalendarOption>,
    val districts: List<CalendarOption>,
    val regions: List<CalendarOption>,
    val cities: List<CalendarOption>,
    val pastYears: List<CalendarOption>
)
