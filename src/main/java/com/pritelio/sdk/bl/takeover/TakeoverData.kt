package com.pritelio.sdk.bl.takeover

/** What a takeover recovers: the key's chain code and the decrypted shares (hex) per player key. */
data class TakeoverData(val chainCode: String, val playerShares: HashMap<String, HashSet<String>>)
