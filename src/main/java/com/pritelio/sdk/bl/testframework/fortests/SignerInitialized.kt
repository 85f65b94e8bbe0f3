package com.pritelio.sdk.bl.testframework.fortests

import java.util.concurrent.ConcurrentHashMap

/** How many MPC signers were initialized, per tenant id. */
val initializedSigners = ConcurrentHashMap<String, Int>()

/** Called by each MPCSigner as it is initialized: counts it for [tenantId]. */
fun signerInitialized(tenantId: String) {
    initializedSigners.merge(tenantId, 1, Int::plus)
}
