package com.pritelio.sdk.bl.logger

import android.util.Log

/**
 * The SDK's log, written to [android.util.Log] under one tag.
 * A lazy message may answer with a `() -> String` log object, which is then invoked for the text.
 */
object Logger {
    private const val TAG = "PritelioSDK"

    private fun text(message: () -> Any?): String {
        val result = message()
        return if (result is Function0<*>) result().toString() else result.toString()
    }

    fun v(message: () -> Any?) {
        Log.v(TAG, text(message))
    }

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun d(message: () -> Any?) {
        Log.d(TAG, text(message))
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun e(throwable: Throwable, message: String) {
        Log.e(TAG, message, throwable)
    }

    fun e(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }
}
