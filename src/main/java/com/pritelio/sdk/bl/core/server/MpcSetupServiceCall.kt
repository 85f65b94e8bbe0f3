package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequest
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequestBody
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequestResponse
import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine

internal class MpcSetupServiceCall(

    private val provider: HeaderProvider,
    private val body: MPCSetupRequestBody,
    private val client: ApiClient,
    private val sender: ApiService,
    private val timeout: TimeoutInterceptor

): ServiceCall<MPCSetupRequestResponse> {

    /**
     * building the request to the server and sending it through a test interceptor or the outgoing messages manager
     * @return Response<MPCSetupRequestResponse>
     */
    override suspend fun execute(): Response<MPCSetupRequestResponse> {

       // The coroutine stays suspended until resultHandler, which holds the continuation, is
       // invoked with a parsed result or null.
       return suspendCancellableCoroutine {  continuation ->

           val deviceId = provider.deviceId()

           // The headers map is sent empty, and params always carries the body as its single element.
           val request = MPCSetupRequest(
               headers = HashMap<String, Any?>(),
               params = arrayListOf<MPCSetupRequestBody>().apply {
                   add(body)
               }
           )

           val resultHandler =
               ServiceResultCallback(
                   service = sender,
                   continuation = continuation,
                   timeout = timeout,
                   method = request.method
               )

           // Requests with the upload_logs method are left out of the debug log.
           if (request.method != "upload_logs") {

               Logger.d({ "$deviceId - handleOutgoingMessage request:$request" })

           }

           fun handleOutgoingMessage(
               responseBody: String?,
               errorMessage: String?
           ) {

               if (errorMessage != null) {

                   Logger.e("$deviceId - Failed to send message, error:$errorMessage")

               }

               Logger.d({ "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" })

               // Null when responseBody is null, which Gson maps to null, or when parsing throws.
               // The exception is caught and logged, and the resultHandler then receives null.
               val parsedBody: Api.Result<MPCSetupRequestResponse?>? = runCatching {

                   Api.gson.fromJson<Api.Result<MPCSetupRequestResponse?>>(
                       responseBody,
                       object : TypeToken<Api.Result<MPCSetupRequestResponse?>>() {}.type
                   )

               }.onFailure {

                   Logger.e(it, "Failed to parse message payload")

               }.getOrNull()?.let { result ->

                   // Log malformed MPC payloads
                   if (result.result is MPCMessage) {

                       Api.logInvalidMPCMessageIfNeeded(
                           deviceId = deviceId,
                           mpcMessage = result.result,
                           responseBody = responseBody
                       )

                   } else if (result.result is BroadcastMPCMessageResponse) {

                       Api.logInvalidBroadcastMPCMessageResponseIfNeeded(
                           deviceId = deviceId,
                           broadcastMPCMessageResponse = result.result,
                           responseBody = responseBody
                       )

                   }

                   return@let result

               }?.run {

                   // A server error is only logged. The result object is still handed to the
                   // resultHandler.
                   if (error != null) {

                       Logger.e("$deviceId - Failed to send message, error:${error}")

                   }

                   return@run this

               }

               resultHandler(parsedBody)

           }

           fun doHttpRequest(
               request: Request
           ) {

               val json: String? = request.toJson(Api.gson)

               if (json != null) {

                   // This checks the serialized text, not the method, so any request whose JSON
                   // contains upload_logs anywhere is not logged.
                   if (!json.contains("upload_logs")) {

                       Logger.d({ HandleOutgoingMessageRequestLog(deviceId = deviceId, request = json) })

                   }

                   OutgoingMessagesManager.execute(
                       deviceId = deviceId,
                       json = json,
                   ) { responseBody, errorMessage ->

                       handleOutgoingMessage(
                           responseBody = responseBody,
                           errorMessage = errorMessage,
                       )
                   }

               } else {

                   // Nothing is sent when serialization yields null. The resultHandler is resumed with
                   // null instead.
                   resultHandler(null)
               }

           }

           // Interceptors run in order. Results from non-test interceptors are discarded. The
           // first test interceptor's string is handled as if it were the server response, and the
           // loop ends there.
           for (httpInterceptor in client.interceptors()) {

               val responseBody = httpInterceptor.intercept(
                   deviceId, request, ResponseBodyCallback(callback = resultHandler)
               )

               // A test interceptor answers the request itself, nothing is sent
               if (httpInterceptor.isTestInterceptor) {

                   Logger.v({
                       InterceptedResponseLog(request, responseBody)
                   })

                   handleOutgoingMessage(
                       responseBody = responseBody,
                       errorMessage = null
                   )

                   // Returning here skips doHttpRequest, so a test interceptor's answer is never
                   // followed by a real send.
                   return@suspendCancellableCoroutine

               }

           }

           doHttpRequest(
               request = request
           )

       }

    }

}
