package tech.solnovia.sdk

import com.soywiz.krypto.encoding.fromHex
import kotlin.text.hexToByteArray
import kotlin.text.toHexString
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Falls back to 12 seconds when there is no config or the feature is unset.
 */
val ClientConfig?.dataCollectionTimeout get() = (this?.getIntFeature("data-collection-timeout") ?: 12).seconds

val Session.synchronousCheckerEnabled: Boolean
        get() = clientConfig?.getBooleanFeature("check-api-v2") ?: false

val Session.appSendInterval: Duration
    get() = clientConfig
        ?.getIntFeature("app-info-send-interval")
            ?.seconds
                ?: 20.minutes

val Session.sendAppsEnabled: Boolean
    get() = clientConfig?.getBooleanFeature("send-apps") ?: false

val Session.litePlusEnabled: Boolean
    get() = clientConfig?.getBooleanFeature("lite-plus") ?: false

@OptIn(ExperimentalStdlibApi::class)
val Session.encryptionKey
    get() =
        clientConfig?.let { clientConfig ->
            try {
                // Any missing feature, short seed list or bad hex throws here and the whole key
                // becomes null.
                val updateByte = clientConfig.getIntFeature("geo-update-priority")!!.toHexString().hexToByteArray()
                val checkByte = clientConfig.getIntFeature("check-speed-index")!!.toHexString().hexToByteArray()
                // Key layout is seed 0, seed 3, the two feature bytes, then seed 1, so at least
                // four seeds are required.
                val seeds = clientConfig.getFeatureList("rnd-seed")!!
                    .map { it.fromHex() }
                (seeds[0] + seeds[3] + updateByte + checkByte + seeds[1])
            } catch (t: Throwable) {
                null
            }
        }
