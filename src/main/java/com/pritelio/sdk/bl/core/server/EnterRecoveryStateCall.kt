/*
 * Suspends the coroutine while ApiService sends an enter-recovery-state request with empty headers
 * for the current device id. The continuation is handed to sendRequest, so resuming it is up to
 * that call.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.EnterRecoveryState
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import kotlinx.coroutines.suspendCancellableCoroutine

internal class EnterRecoveryStateCall(
    private val provider: HeaderProvider,
    private val service: ApiService,
) : ServiceCall<SuccessResponse> {
    override suspend fun execute(): Response<SuccessResponse> {
        return suspendCancellableCoroutine { continuation ->
            val deviceId = provider.deviceId()
            val request = EnterRecoveryState(headers = hashMapOf())
            service.sendRequest(request, deviceId, continuation)
        }
    }
}
