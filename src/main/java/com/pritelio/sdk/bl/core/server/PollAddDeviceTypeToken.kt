/*
 * Keeps the generic type Api.Result<AddDeviceSetupMessage> so Gson can deserialize into it.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.google.gson.reflect.TypeToken

internal class PollAddDeviceTypeToken: TypeToken<Api.Result<AddDeviceSetupMessage>>()
