/*
 * Carries Api.Result<MPCSetupRequestResponse> as a full generic type for Gson deserialization.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.MPCSetupRequestResponse
import com.google.gson.reflect.TypeToken

class MpcSetupResponseTypeToken: TypeToken<Api.Result<MPCSetupRequestResponse>>() {
}
