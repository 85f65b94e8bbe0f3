/*
 * Gson type token for parsing a payload of any nullable type.
 */
package com.pritelio.sdk.bl.core.server

import com.google.gson.reflect.TypeToken

class MsgPayloadType : TypeToken<Any?>()
