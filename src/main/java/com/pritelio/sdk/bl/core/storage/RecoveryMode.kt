package com.pritelio.sdk.bl.core.storage

/**
 * Whether a registration recovers its keys from the backup, and whether the backend has already
 * put the device in recovery state.
 */
data class RecoveryMode(val isRecover: Boolean, val isRecoveryStateEntered: Boolean) {
    companion object {
        fun fromSettings(recover: Boolean, recoveryStateEntered: Boolean): RecoveryMode =
            RecoveryMode(recover, recoveryStateEntered)
    }
}
