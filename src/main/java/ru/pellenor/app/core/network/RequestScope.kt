package ru.pellenor.app.core.network

import java.net.HttpURLConnection

/**
 * Ties requests to the screen that made them: cancel() marks the scope and disconnects every
 * connection still open in it, so a blocked read ends at once.
 */
class RequestScope {
    @Volatile
    var isCancelled: Boolean = false
        private set
    private val open = mutableSetOf<HttpURLConnection>()

    fun cancel() {
        val connections = synchronized(open) {
            isCancelled = true
            open.toList().also { open.clear() }
        }
        connections.forEach { it.disconnect() }
    }

    /** Returns false, and keeps nothing, once the scope is cancelled. */
    internal fun attach(connection: HttpURLConnection): Boolean = synchronized(open) {
        if (isCancelled) false else open.add(connection).let { true }
    }

    internal fun detach(connection: HttpURLConnection) {
        synchronized(open) { open.remove(connection) }
    }
}
