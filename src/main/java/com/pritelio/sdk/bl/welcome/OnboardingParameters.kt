package com.pritelio.sdk.bl.welcome

/**
 * Process-wide onboarding switches.
 */
class OnboardingParameters private constructor() {
    /**
     * Whether the key pair kept in memory after key creation may still be used. Cleared once a key
     * is found on the device but not confirmed by the backend; such keys are resent from key storage.
     */
    @Volatile
    var allowToUseBackupPairFromMemory: Boolean = true

    companion object {
        val instance: OnboardingParameters by lazy { OnboardingParameters() }
    }
}
