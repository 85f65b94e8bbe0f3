/*
 * Captures the generic type Api.Result<EnrollPlayerResponse> so Gson can deserialize enroll
 * replies.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.EnrollPlayerResponse
import com.google.gson.reflect.TypeToken

internal class EnrollPlayerAltMessageResponseType : TypeToken<Api.Result<EnrollPlayerResponse>>()
