package ru.pellenor.app.feature.events

import ru.pellenor.app.core.navigation.AppRoute

class EventsCalendarState(initialFilters: AppRoute.EventFilters) {
    var filters = initialFilters
        private set
    // Bumped whenever earlier requests become stale
    private var generation = 0
    private var loading = false

    fun changeFilters(next: AppRoute.EventFilters) {
        filters = next
        generation += 1
        loading = false
    }

    // Returns the token for the new request, or null while one is already running
    fun beginRequest(): Int? {
        if (loading) return null
        loading = true
        return generation
    }

    fun isCurrent(token: Int): Boolean = token == generation
    fun isLoading(): Boolean = loading
    fun finish(token: Int) { if (token == generation) loading = false }
    fun invalidateRequests() { generation += 1; loading = false }
}
