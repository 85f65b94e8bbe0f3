/*
 * Suspends on the repository's acknowledgement of MPC messages and returns that call's result.
 */
package com.pritelio.sdk.bl.core.server.polling

class MessageAckTask(private val repository: DataRepository) {
    suspend fun run() = repository.ackMPCMessage()
}
