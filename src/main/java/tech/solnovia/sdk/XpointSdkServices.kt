package tech.solnovia.sdk

import android.content.Context
import android.content.Intent
import android.provider.Settings
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlinx.coroutines.delay
import tech.solnovia.bytesToUuid
import tech.solnovia.sdk.location.XpointLocationProvider

/**
 * The services of the Android SDK. The SafetyNet key is read through safetyNetApiKey when wanted;
 * the attestation now goes through Play Integrity, which needs no key.
 */
class XpointSdkServices(
    applicationContext: Context,
    private val safetyNetApiKey: () -> String?,
    private val locationProvider: XpointLocationProvider
) : CommonSdkServices {

    // A UUID made from the MD5 of the device's ANDROID_ID, so it is stable for this app on this
    // device.
    private val deviceId by lazy {
        val androidId = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        // MD5 yields 16 bytes, exactly the size of a UUID.
        bytesToUuid(MessageDigest.getInstance("MD5").digest(androidId.toByteArray()))
    }

    internal val permissionChecker = PermissionChecker(applicationContext)

    private val aaidProvider = AaidProvider(applicationContext)

    /**
     * Given as a lambda, so deviceId is computed only when first needed.
     */
    private val attestationStatusProvider = AttestationStatusProvider(applicationContext) { deviceId }

    override val currentTimeMillis: () -> Long = { System.currentTimeMillis() }

    override val delayWrapper: suspend (duration: Duration) -> Unit = { delay(it) }

    override val xpointApi: XpointApi = XpointApiImpl()

    /**
     * Null makes CommonSdk create its own client config service.
     */
    override val clientConfigService: ClientConfigService? = null

    /**
     * Must stay below currentTimeMillis: property initializers run in order, and placed earlier it
     * would receive null.
     */
    override val environment: Environment = AndroidEnvironment(
        aaidProvider,
        applicationContext.packageName,
        applicationContext,
        permissionChecker,
        attestationStatusProvider,
        { deviceId },
        currentTimeMillis,
        locationProvider,
        lastIntentRef
    )

    fun subscribeLocationUpdates(intervalMs: Long, fastestIntervalMs: Long) {
        locationProvider.requestLocationUpdates(intervalMs, fastestIntervalMs)
    }

    fun unsubscribeLocationUpdates() {
        locationProvider.removeLocationUpdates()
    }

    companion object {
        /**
         * Volatile, so an instance set on one thread is seen by getInstance on others.
         */
        @Volatile
        private var instance: XpointSdkServices? = null

        /**
         * A location broadcast that came before the SDK existed; the environment applies it on
         * its next collection.
         */
        internal val lastIntentRef = AtomicReference<Intent?>(null)

        /**
         * Throws IllegalArgumentException until updateInstance has been called.
         */
        fun getInstance(): XpointSdkServices =
            requireNotNull(instance) { "XpointSdkServices are not created yet" }

        /**
         * Replaces any earlier instance; the old one is not stopped here.
         */
        fun updateInstance(services: XpointSdkServices) {
            instance = services
        }
    }
}
