package com.pritelio.sdk.bl.core.server


/**
 * Builds the debug line for PlayerCertificateOutgoingHandler only when invoked.
 */
class PlayerCertificateOutgoingHandlerLog(private val deviceId: String, private val responseBody: String?, private val errorMessage: String?) : Function0<String>{
    override fun invoke() : String {
        return  "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage"
    }
}
