/*
 * Produces the stopMPCFlow log text for a device and id when invoked.
 */
package com.pritelio.sdk.bl.core.server.polling

class StopMpcFlowLog(private val deviceId: String, private val id:String) : () -> String {
    override fun invoke() = "$deviceId - stopMPCFlow: $id"
}
