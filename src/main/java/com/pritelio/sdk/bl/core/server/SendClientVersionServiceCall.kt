package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.ClientVersionBody
import com.pritelio.sdk.bl.core.server.models.SendClientVersionRequest
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import kotlinx.coroutines.suspendCancellableCoroutine

internal class SendClientVersionServiceCall (

    private  val provider: HeaderProvider,
    private  val body: ClientVersionBody,
    private val sender: ApiService,

):ServiceCall<SuccessResponse>{
    override suspend fun execute(): Response<SuccessResponse> {
        // The coroutine stays suspended until continuation, handed to sender, is resumed.
        return  suspendCancellableCoroutine { continuation ->
            val deviceId = provider.deviceId()

            // The headers map is empty, and params wraps the body as its only element.
            val request = SendClientVersionRequest(
                HashMap<String, Any?>(),
                arrayListOf<ClientVersionBody>().apply {
                    add(body)
                }
            )

            sender.sendRequest(request, deviceId, continuation)
        }

    }
}
