/*
 * Result of one calendar load: a page or an error message, with a flag for a cached copy and its
 * optional save time.
 */
package ru.pellenor.app.feature.events

data class CalendarFetch(
    val page: CalendarPage?,
    val error: String?,
    val fromCache: Boolean,
    val savedAt: Long? = null
)
