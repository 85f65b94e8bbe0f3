package com.pritelio.sdk.bl.core.server.polling

/**
 * A listener that can stand where PollingMessagesManager wants a callback: each polled value
 * (or null on a timeout, for a nullable T) goes to [next].
 */
interface PollingListener<T> : (T) -> Unit {
    fun next(value: T)
    fun complete()
    fun error(throwable: Throwable)

    override fun invoke(value: T) = next(value)
}
