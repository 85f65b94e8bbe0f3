/*
 * Keeps the full generic result type at runtime so Gson can build list entries as
 * GetAllKeysResponse.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.google.gson.reflect.TypeToken

internal class GetAllKeysInterceptedResultType : TypeToken<Api.Result<ArrayList<GetAllKeysResponse>>>()
