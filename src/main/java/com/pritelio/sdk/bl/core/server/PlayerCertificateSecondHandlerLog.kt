package com.pritelio.sdk.bl.core.server


/**
 * Builds the debug line for PlayerCertificateSecondHandler only when invoked.
 */
class PlayerCertificateSecondHandlerLog(private val deviceId: String, private val message: String?, private val errorMessage: String?) : Function0<String>{
    override fun invoke() : String {
        return  "$deviceId - handleOutgoingMessage responseBody:$message errorMessage:$errorMessage"
    }
}
