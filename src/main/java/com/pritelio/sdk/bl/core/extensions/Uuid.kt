/*
 * Produces random UUID text in java.util.UUID's standard hyphenated form.
 */
package com.pritelio.sdk.bl.core.extensions

import java.util.UUID

object Uuid {
    fun generateRandomUUID(): String = UUID.randomUUID().toString()
}
