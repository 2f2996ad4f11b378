package tech.solnovia.sdk

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import tech.solnovia.AtomicReference

/**
 * Keeps the latest state, check result and progress message in state flows and passes each update
 * on to the additional listener, if one is set.
 */
class FlowBasedStateListener : StateListener {
    /**
     * Starts as SLEEP_CONNECTING, the same as State's initial value, so collectors see matching
     * states before the first update.
     */
    private val sdkStateMutableFlow = MutableStateFlow(SdkState.SLEEP_CONNECTING)
    private val checkResultMutableFlow = MutableStateFlow(emptyCheckResult)
    /**
     * Holds an empty PROD key paired with the empty result until the first check result arrives.
     */
    private val checkResultPairMutableFlow = MutableStateFlow(SessionKey("", "", null, null, EnvironmentType.PROD) to emptyCheckResult)
    private val infoMutableFlow = MutableStateFlow("" to "")
    private val additionalListener = AtomicReference<StateListener?>(null)

    val sdkStateFlow: StateFlow<SdkState>
        get() = sdkStateMutableFlow

    val checkResultFlow: StateFlow<CheckResult>
        get() = checkResultMutableFlow

    val checkResultPairFlow: StateFlow<Pair<SessionKey, CheckResult>>
        get() = checkResultPairMutableFlow

    val infoFlow: StateFlow<Pair<String, String>>
        get() = infoMutableFlow

    /**
     * Replaces any earlier listener; only one additional listener is kept.
     */
    fun setAdditionalListener(stateListener: StateListener) {
        additionalListener.value = stateListener
    }

    override fun onSdkStateUpdate(state: SdkState) {
        // StateFlow skips a value equal to the current one, so a repeated state emits nothing; the
        // additional listener still gets every call.
        sdkStateMutableFlow.value = state
        additionalListener.value?.onSdkStateUpdate(state)
    }

    override fun onCheckResultUpdate(key: SessionKey, result: CheckResult) {
        // Set before the single-result flow, so a collector woken by the result and then reading
        // the pair sees this key or a newer one.
        checkResultPairMutableFlow.value = key to result
        checkResultMutableFlow.value = result
        additionalListener.value?.onCheckResultUpdate(key, result)
    }

    override fun onInfoUpdate(info: Pair<String, String>) {
        infoMutableFlow.value = info
        additionalListener.value?.onInfoUpdate(info)
    }
}
