/*
 * Keeps the generic Api.Result<TakeoverResponse> type for Gson, which would otherwise lose it to
 * erasure.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.TakeoverResponse
import com.google.gson.reflect.TypeToken

internal class TakeoverOutgoingResponseType : TypeToken<Api.Result<TakeoverResponse>>()
