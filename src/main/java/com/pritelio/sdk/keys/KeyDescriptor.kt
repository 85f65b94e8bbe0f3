package com.pritelio.sdk.keys

import androidx.annotation.Keep

/**
 * A key as events report it. The key id is null while only the algorithm is known; the algorithm
 * is null for a server algorithm name the SDK does not know.
 */
@Keep
data class KeyDescriptor(val keyId: String?, val algorithm: Algorithm?)
