/*
 * Hook that opens an HttpURLConnection for a URL and may throw IOException.
 */
package ru.pellenor.app.core.network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

fun interface ConnectionFactory { @Throws(IOException::class) fun open(url: URL): HttpURLConnection }
