package tech.solnovia.sdk

/**
 * Receives the SDK state, each session's check results and progress messages.
 */
interface StateListener {
    fun onSdkStateUpdate(state: SdkState)
    /**
     * Carries the key so one listener can tell the sessions apart.
     */
    fun onCheckResultUpdate(key: SessionKey, result: CheckResult)
    fun onInfoUpdate(info: Pair<String, String>)
}
