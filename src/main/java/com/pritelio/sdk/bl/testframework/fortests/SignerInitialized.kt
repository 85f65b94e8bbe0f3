package com.pritelio.sdk.bl.testframework.fortests

import com.pritelio.sdk.bl.logger.Logger

/** Called by each MPCSigner as it is initialized: logs it for [tenantId]. */
fun signerInitialized(tenantId: String) = Logger.d { "MPC signer initialized for tenant $tenantId" }
