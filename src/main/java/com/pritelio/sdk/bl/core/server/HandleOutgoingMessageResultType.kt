/*
 * Gson type token that keeps the generic Api.Result type at runtime for parsing.
 */
package com.pritelio.sdk.bl.core.server

import com.google.gson.reflect.TypeToken

class HandleOutgoingMessageResultType : TypeToken<Api.Result<*>>()
