package com.pritelio.sdk.bl.core.storage.preferences

import android.content.Context
import com.pritelio.client.preferences.preferences.StringPreference
import com.pritelio.sdk.bl.core.base.FullKeyDataConverter
import com.pritelio.sdk.bl.logger.Logger
import java.security.Signature

/**
 * A preference holding one service certificate (the text [converter] reads), which verifies
 * "SHA256withECDSA" signatures made with the service's key. [label] names what it holds in the log.
 */
class SignatureVerifier(
    context: Context,
    group: String,
    name: String,
    private val label: String,
    private val converter: FullKeyDataConverter,
) : StringPreference(context, group, name, "") {

    /** False when no certificate is stored or the signature does not match [data]. */
    fun verify(data: ByteArray, signature: ByteArray): Boolean {
        val certificate = value()
        if (certificate.isEmpty()) {
            Logger.e("$label $name is not stored")
            return false
        }
        return try {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(converter.toKey(certificate))
                update(data)
                verify(signature)
            }
        } catch (e: Exception) {
            Logger.e(e, "$label $name failed to verify")
            false
        }
    }
}
