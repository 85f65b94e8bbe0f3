/*
 * Adapts a callback taking a nullable argument into a no-argument function that always passes
 * null.
 */
package com.pritelio.sdk.bl.core.server

class ResponseBodyCallback(private val callback: (Nothing?) -> Unit) : () -> Unit {
    override fun invoke() {
        callback(null)
    }
}
