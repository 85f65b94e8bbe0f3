package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.ProvisionAddDeviceSetupRequest
import com.pritelio.sdk.bl.core.server.models.ProvisionAddDeviceSetupRequestBody
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import kotlinx.coroutines.suspendCancellableCoroutine

internal class ProvisionAddDeviceSetupServiceCall (

    private  val provider: HeaderProvider,
    private  val body: ProvisionAddDeviceSetupRequestBody,
    private  val sender: ApiService,

):ServiceCall<SuccessResponse>{

    override suspend fun execute(): Response<SuccessResponse> {
        // The coroutine stays suspended until continuation, handed to sender, is resumed.
        return  suspendCancellableCoroutine { continuation ->

            val deviceId = provider.deviceId()

            // The headers map is empty, and params wraps the body as its only element.
            val request = ProvisionAddDeviceSetupRequest(
                HashMap<String, Any?>(),
                arrayListOf<ProvisionAddDeviceSetupRequestBody>().apply {
                    add(body)
                }
            )

            sender.sendRequest(request, deviceId, continuation)

        }

    }
}
