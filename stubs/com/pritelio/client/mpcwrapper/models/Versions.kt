// Stands in for the native MPC library (com.pritelio.client.mpcwrapper), which cannot be had.
package com.pritelio.client.mpcwrapper.models

/** Oldest MPC message version this library still accepts. */
const val MPC_MIN_VERSION: Long = 1L

/** MPC protocol version this library speaks (sent in the "mpcVersion" header). */
const val MPC_PROTOCOL_VERSION: Long = 1L
