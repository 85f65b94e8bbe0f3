/*
 * Collects interceptors through a mutable Builder and freezes them into a read-only list when the
 * client is built.
 */
package com.pritelio.sdk.bl.core.server

import java.util.Collections

class ApiClient (builder: Builder) {
    /**
     * The builder's list is copied before wrapping, so interceptors added to the same Builder
     * after build() do not reach this client.
     */
    private val interceptors: List<Interceptor> = builder.interceptors.toImmutableList()
    fun interceptors(): List<Interceptor> = interceptors
    class Builder {
        internal val interceptors: MutableList<Interceptor> = mutableListOf()

        fun addInterceptor(interceptor: Interceptor) = apply {
            interceptors.add(interceptor)
        }

        fun build() = ApiClient(this)
    }
}

fun <T> List<T>.toImmutableList(): List<T> {
    return Collections.unmodifiableList(toMutableList())
}
