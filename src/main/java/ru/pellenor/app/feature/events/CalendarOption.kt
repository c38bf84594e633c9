/*
 * Pairs a value with its shown label; equality compares both fields.
 */
package ru.pellenor.app.feature.events

data class CalendarOption(val value: String, val label: String)
