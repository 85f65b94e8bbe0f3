/*
 * Interface that supplies an Android Context and a device id string.
 */
package com.pritelio.sdk.bl.core.server

import android.content.Context

interface HeaderProvider {
    fun context(): Context
    fun deviceId(): String
}
