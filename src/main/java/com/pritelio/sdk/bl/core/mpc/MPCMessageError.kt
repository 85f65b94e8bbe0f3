package com.pritelio.sdk.bl.core.mpc

import com.pritelio.sdk.bl.core.server.ErrorCodes

/**
 * An error that ends an MPC message flow; [code] is the error code reported for it.
 */
open class MPCMessageError(message: String, val code: Int) : Exception(message)

/**
 * The backend does not accept this device's physical device id.
 */
object InvalidPhysicalDeviceId : MPCMessageError("Invalid physical device id", ErrorCodes.UNEXPECTED_PHYSICAL_DEVICE_ID)

/**
 * The backend reports that the device setup is not complete.
 */
object IncompleteDeviceSetup : MPCMessageError("Incomplete device setup", ErrorCodes.INCOMPLETE_DEVICE_SETUP)
