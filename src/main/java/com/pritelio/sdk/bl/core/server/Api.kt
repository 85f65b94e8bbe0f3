/*
 * Builds backend services for a device, routes outgoing requests, and parses the JSON replies into
 * Result wrappers for callbacks. getService assembles an ApiClient whose interceptors depend on
 * whether testInterceptorSet is set, and with returns the resulting service. handleOutgoingMessage
 * runs the client's interceptors and returns early when it meets a test interceptor. Otherwise it
 * serialises the request and hands the text to OutgoingMessagesManager. Both paths end in
 * getResponseCallback, which parses the reply with the shared Gson through msgPayload, logs
 * invalid MPC payloads and errors, and then invokes the caller's callback.
 */
package com.pritelio.sdk.bl.core.server

import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.ErrorResponse
import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

object Api : CoroutineScope {

    /**
     * Key of the fallback entry in testInterceptorSet, used when no entry matches the device id.
     */
    const val DEFAULT_INTERCEPTOR_KEY = "DEFAULT"


    // ApiClient Interceptors
    @VisibleForTesting
    @Keep
    var testInterceptorSet: HashMap<String, Interceptor>? = null

    /**
     * The getter reads job on each access, so a later reassignment of job changes the context that
     * new coroutines get.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job
    private var job: Job = Job()

    fun getGson(): Gson {
        return gson
    }

    /**
     * One Gson instance is shared by parsing and request serialisation. getGson exposes it because
     * public inline functions cannot reach an internal member.
     */
    internal val gson: Gson = Gson()

    /**
     * Both fields default to null, so a reply that lacks either key parses with that field left
     * null.
     */
    @Keep
    data class Result<T>(
        @SerializedName("result")
        val result: T? = null,

        @SerializedName("error")
        val error: ErrorResponse? = null
    )

    private fun getService(headerProvider: HeaderProvider): MobileBackendService {
        // building apiClient
        val timeoutInterceptor = TimeoutInterceptor()
        val headerInterceptor = HeaderInterceptor()
        val builder = ApiClient.Builder()
        // Without test interceptors, the timeout and header interceptors are added in that order.
        // In test mode only the device's own test interceptor, or else the DEFAULT one, is added,
        // and none at all if neither exists.
        if (testInterceptorSet == null) {
            builder.addInterceptor(timeoutInterceptor)
            builder.addInterceptor(headerInterceptor)
        } else {
            // Adding deviceId specific test interceptor
            getTestInterceptorByDeviceId(headerProvider.deviceId())?.also { builder.addInterceptor(it) }
        }
        val client = builder.build()
        // The same timeoutInterceptor goes to ApiService. In test mode it is still passed,
        // although the client never received it.
        return ApiService(
                client = client,
                interceptor = timeoutInterceptor,
                provider = headerProvider
        )
    }

    inline fun <reified T> handleOutgoingMessage(
        apiClient: ApiClient,
        request: Request,
        deviceId: String,
        noinline callback: (Result<T>?) -> Unit
    ) {
        if (request.method != "upload_logs") {
            Logger.d({ "$deviceId - handleOutgoingMessage request:$request" })
        }
        // The callback is built before the loop, so a test interceptor's reply goes through the
        // same parsing and logging as a server reply.
        val responseCallback = getResponseCallback(deviceId, callback)
        for (interceptor in apiClient.interceptors()) {
            // Interceptors run in list order, and the failure lambda reports a null result to the
            // caller. Bodies returned by non-test interceptors are discarded.
            val responseBody = interceptor.intercept(deviceId, request) { callback(null) }
            // A test interceptor answers in place of the server
            if (interceptor.isTestInterceptor) {
                Logger.v({ "${request.method} - test interceptor responseBody:$responseBody" })
                // The test reply is delivered with no error message, and the remaining
                // interceptors and the network send are skipped.
                responseCallback(responseBody, null)
                return
            }
        }
        // If toJson returns null, the callback gets null and nothing is sent.
        request.toJson(getGson())?.let { handleOutgoingMessage(it, deviceId, callback) } ?: callback(null)
    }

    inline fun <reified T> handleOutgoingMessage(
        request: String,
        deviceId: String,
        noinline callback: ((Result<T>?) -> Unit)
    ) {
        // This checks the raw JSON text, so any request whose text contains upload_logs anywhere,
        // even inside a value, is left out of the log.
        if (!request.contains("upload_logs")) {
            Logger.d({ "$deviceId - handleOutgoingMessage request:$request" })
        }
        OutgoingMessagesManager.execute(deviceId, request, getResponseCallback(deviceId, callback))
    }

    private fun getTestInterceptorByDeviceId(deviceId: String): Interceptor? {
        // An entry for the exact device id wins, then the DEFAULT entry, then null. With keys dev1
        // and DEFAULT, dev1 gets its own interceptor and dev2 gets DEFAULT.
        return testInterceptorSet?.takeIf { interceptors -> interceptors.containsKey(deviceId) }
            ?.get(deviceId)
            ?: testInterceptorSet?.get(DEFAULT_INTERCEPTOR_KEY)
    }

    inline fun <reified T> getResponseCallback(
        deviceId: String,
        noinline callback: (Result<T>?) -> Unit
    ): (responseBody: String?, errorMessage: String?) -> Unit {
        // A non-null error message is logged, but the body is still parsed.
        return { responseBody, errorMessage ->
            errorMessage?.let { Logger.e("$deviceId - Failed to send message, error:$it") }
            Logger.d({ "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" })
            // T is reified, so the parse targets the caller's concrete Result<T>. A null or
            // unparsable body yields null.
            val result: Result<T>? = msgPayload(getGson(), responseBody)
            result?.result?.let {
                // Only MPCMessage and BroadcastMPCMessageResponse results are checked for
                // validity, and invalid ones are only logged.
                when (it) {
                    is MPCMessage -> logInvalidMPCMessageIfNeeded(deviceId, it, responseBody)
                    is BroadcastMPCMessageResponse -> {
                        logInvalidBroadcastMPCMessageResponseIfNeeded(deviceId, it, responseBody)
                    }
                }
            }
            result?.error?.let { Logger.e("$deviceId - Failed to send message, error:$it") }
            // Runs once per reply: with null on a parse failure, and with server errors still
            // wrapped in the Result.
            callback.invoke(result)
        }
    }

    fun logInvalidBroadcastMPCMessageResponseIfNeeded(
        deviceId: String,
        broadcastMPCMessageResponse: BroadcastMPCMessageResponse,
        responseBody: String?
    ) {
        // A null success field marks the response as invalid. It is logged but still passed on.
        if (broadcastMPCMessageResponse.success == null) {
            Logger.e("$deviceId - Received invalid BroadcastMPCMessageResponse: $broadcastMPCMessageResponse from responseBody: $responseBody")
        }
    }

    fun logInvalidMPCMessageIfNeeded(
        deviceId: String,
        mpcMessage: MPCMessage,
        responseBody: String?
    ) {
        if (!mpcMessage.isValid) {
            Logger.e("$deviceId - Received invalid MPCMessage: $mpcMessage from responseBody: $responseBody")
        }
    }

    inline fun <reified T> msgPayload(gson: Gson, payload: String?): Result<T>? {
        return try {
            // The anonymous TypeToken subclass captures Result<T> with T's real type, which works
            // only because the function is inline and T is reified.
            val type = object : TypeToken<Result<T>>() {}.type
            gson.fromJson(payload, type)
        } catch (throwable: Throwable) {
            Logger.e(throwable, "Failed to parse message payload")
            null
        }
    }

    /**
     * Each call builds a new client and service, and nothing is cached.
     */
    internal fun with(headerProvider: HeaderProvider): MobileBackendService {
        return getService(headerProvider)
    }

}
