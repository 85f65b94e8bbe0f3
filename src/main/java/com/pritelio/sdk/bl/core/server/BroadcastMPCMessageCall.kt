/*
 * Sends one MPC broadcast message to the server as a ServiceCall, either in the background through
 * enqueue or as the suspending execute. execute wraps the message in a request, logs it and offers
 * it to each client interceptor. If a test interceptor answers, its answer goes straight to the
 * response handler. Otherwise the request is serialized and its JSON handed to
 * OutgoingMessagesManager. Either way the reply body is parsed with Gson into Api.Result, checked
 * by the Api logging helpers and passed to a ServiceResultCallback built around the coroutine's
 * continuation.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCBroadcastMessage
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageRequest
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * retries is passed unchanged to enqueueWithRetries and is not used by execute.
 */
internal class BroadcastMPCMessageCall(
  private val provider: HeaderProvider,
  private val message: MPCBroadcastMessage,
  private val client: ApiClient,
  private val service: ApiService,
  private val interceptor: TimeoutInterceptor,
  private val retries: Int
) : ServiceCall<BroadcastMPCMessageResponse> {

  // Falls back to the bare tag when the message payload cannot be read
  val logTag: String
    get() {
      // For example, phase 2 and transaction abc give broadcast_mpc_msg_2_abc; any exception while
      // reading the payload gives the bare tag.
      return kotlin.runCatching {
        "broadcast_mpc_msg_${message.msg.payload.phase}_${message.msg.payload.transaction}"
      }.getOrElse { "broadcast_mpc_msg" }
    }

  override fun enqueue(callback: Callback<BroadcastMPCMessageResponse>) {
    // Returns at once; the call runs on the IO dispatcher through enqueueWithRetries, which
    // retries as retries says and reports to callback.
    Api.launch {
      withContext(Dispatchers.IO) { enqueueWithRetries(this@BroadcastMPCMessageCall, retries, logTag, callback) }
    }
  }

  override suspend fun execute(): Response<BroadcastMPCMessageResponse> {
    // The block only starts the send; the value of execute comes from whatever resultHandler later
    // does with the continuation.
    return suspendCancellableCoroutine { continuation ->
      val messages = arrayListOf(message)
      val deviceId = provider.deviceId()
      // The request always carries an empty map and a list holding just this one message.
      val request = BroadcastMPCMessageRequest(HashMap(), messages)
      val resultHandler = ServiceResultCallback(
        service,
        continuation,
        interceptor,
        request.method
      )
      // Requests whose method is upload_logs are kept out of the debug log.
      if (request.method != "upload_logs") {
        Logger.d(HandleOutgoingMessageRequestLog(deviceId, request))
      }
      // Both the test-interceptor path and the OutgoingMessagesManager path feed their reply
      // through this lambda, so parsing and logging happen in one place.
      val handleOutgoingMessage: (String?, String?) -> Unit = { responseBody, errorMessage ->
        errorMessage?.let { Logger.e("$deviceId - Failed to send message, error:$errorMessage") }

        Logger.d({ "$deviceId - handleOutgoingMessage responseBody:${responseBody} errorMessage:${errorMessage}" })

        val result = runCatching {
          // A null body makes Gson return null, and malformed JSON is caught below; in both cases
          // result is null and resultHandler receives null.
          Api.gson.fromJson<Api.Result<BroadcastMPCMessageResponse>>(
            responseBody,
            object : TypeToken<Api.Result<BroadcastMPCMessageResponse>>() {}.type
          )
        }.onFailure {
          Logger.e(it, "Failed to parse message payload")
        }.getOrNull()

        when (val resultValue: Any? = result?.result){
          is MPCMessage -> Api.logInvalidMPCMessageIfNeeded(deviceId, resultValue, responseBody)
          is BroadcastMPCMessageResponse -> Api.logInvalidBroadcastMPCMessageResponseIfNeeded(deviceId, resultValue, responseBody)
        }

        result?.error?.let { Logger.e("$deviceId - Failed to send message, error:$it") }

        resultHandler(result)
      }

      // Every interceptor is called in order, and the value returned by a non-test interceptor is
      // ignored.
      for (clientInterceptor in client.interceptors()) {
        clientInterceptor.intercept(deviceId, request, ResponseBodyCallback(resultHandler)).let {
          // A test interceptor answers the request itself
          if (clientInterceptor.isTestInterceptor) {
            Logger.v(InterceptedResponseLog(request, it))
            handleOutgoingMessage(it, null)
            // Ends the block at the first test interceptor, so the request is never serialized or
            // sent.
            return@suspendCancellableCoroutine
          }
        }
      }

      // If serialization yields null, resultHandler gets null right away and nothing is sent.
      request.toJson(Api.gson)?.let {
        // This searches the whole JSON text, so upload_logs appearing anywhere in it suppresses
        // the log.
        if (!it.contains("upload_logs")) {
          Logger.d(HandleOutgoingMessageRequestLog(deviceId, it))
        }

        OutgoingMessagesManager.execute(
          deviceId = deviceId,
          json = it,
          callback = handleOutgoingMessage
        )
      } ?: resultHandler(null)

    }
  }
}
