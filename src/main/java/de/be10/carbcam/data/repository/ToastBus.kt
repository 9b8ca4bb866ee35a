/*
 * Delivers toast events through a shared flow. The show method and its level shortcuts each build
 * a Toast, with a default duration of 3500 ms, and emit it to whoever collects events.
 */
package de.be10.carbcam.data.repository

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * In-App-Toast-Bus. Feuert Toasts ohne Compose-Dependency.
 */
class ToastBus {
    data class Toast(val level: String, val message: String, val durationMs: Long = 3500L)
    /**
     * Having no replay means toasts sent while nobody collects are lost; once the 16 buffer slots
     * are full, tryEmit drops the toast.
     */
    private val _events = MutableSharedFlow<Toast>(replay = 0, extraBufferCapacity = 16)
    val events: SharedFlow<Toast> = _events.asSharedFlow()

    fun show(level: String, message: String, durationMs: Long = 3500L) {
        _events.tryEmit(Toast(level, message, durationMs))
    }
    fun ok(message: String) = show("ok", message)
    fun info(message: String) = show("info", message)
    fun warn(message: String) = show("warn", message)
    fun err(message: String) = show("err", message)
}
