/*
 * Gson type token that keeps the generic type of a RequestAddDeviceSetupResponse result for
 * deserialization.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.RequestAddDeviceSetupResponse
import com.google.gson.reflect.TypeToken

internal class RequestAddDeviceSetupResponseType :
    TypeToken<Api.Result<RequestAddDeviceSetupResponse>>()
