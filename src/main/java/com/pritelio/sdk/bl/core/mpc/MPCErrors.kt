package com.pritelio.sdk.bl.core.mpc

/** An MPC message, or a value in it, that cannot be used; [code] tells which check failed. */
class InvalidData(message: String, val code: Int) : Exception("$message (code $code)")

/** An algorithm number ([index]) that is not a known MPC algorithm, or not the one expected. */
class WrongAlgorithm(index: Int, val code: Int) : Exception("wrong algorithm $index (code $code)")

/** The MPC library answered without the values the flow needs. */
object InvalidResponse : Exception("invalid response of the MPC library")

/** Encrypted data that could not be decrypted. */
class FailedToDecryptData(message: String) : Exception(message)
