package tech.solnovia.sdk

import kotlin.time.Duration

/**
 * What a platform hands to CommonSdk: its environment, the API client, the clock and the delay
 * used between checks. A null client config service makes CommonSdk create its own.
 */
interface CommonSdkServices {
    val environment: Environment
    val xpointApi: XpointApi
    val currentTimeMillis: () -> Long
    /**
     * Called between checks; XpointSdkServices passes kotlinx delay.
     */
    val delayWrapper: suspend (duration: Duration) -> Unit
    val clientConfigService: ClientConfigService?
}
