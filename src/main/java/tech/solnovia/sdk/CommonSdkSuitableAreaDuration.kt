/*
 * Looks up the cached duration for a client key and area, returning null when absent.
 */
package tech.solnovia.sdk

import kotlin.time.Duration

internal fun CommonSdk.suitableAreaDuration(clientKey: String, areaId: String?): Duration? =
    suitableAreasDurationHash[clientKey to areaId]
