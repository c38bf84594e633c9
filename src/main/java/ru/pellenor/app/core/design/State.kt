/*
 * Lists three screen states that show no content: loading, empty and error.
 */
package ru.pellenor.app.core.design

enum class State {
    Loading, Empty, Error
}
