/*
 * Gives Gson the full Api.Result<String> type, generic argument included, for
 * PlayerCertificateOutgoingHandler.
 */
package com.pritelio.sdk.bl.core.server

import com.google.gson.reflect.TypeToken

class PlayerCertificateOutgoingHandlerType : TypeToken<Api.Result<String>>()
