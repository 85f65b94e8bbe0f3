package com.pritelio.sdk.bl.core.mpc

/** The MPC library's data name spaces that a created key's data is loaded from. */
enum class MPCNameSpace(val namespace: String) {
    AuxiliaryKeys("auxiliary_keys"),
    MetaData("metadata")
}
