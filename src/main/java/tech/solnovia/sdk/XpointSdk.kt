/*
 * Runs a single process-wide SDK instance on top of CommonSdk and ties its session lifecycle to
 * location updates, a Wi-Fi scan receiver and a lifecycle observer. The companion's init builds
 * the location provider, publishes the shared XpointSdkServices, creates the instance, registers
 * the receiver, applies configuration values and starts the SDK. The instance getter falls back to
 * that init with default inputs. Companion fields hold all shared state, so use(context) must run
 * before init. Login and checkIfInitiated resubscribe, while wageringEnd and doOnNoActiveSessions
 * release the subscriptions.
 */
package tech.solnovia.sdk

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import co.touchlab.kermit.KLogging
import co.touchlab.kermit.Severity
import com.google.android.gms.common.GooglePlayServicesRepairableException
import io.michaelrocks.paranoid.`Deobfuscator$sdk$Release` as Deobfuscator
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import tech.solnovia.data.WifiScanReceiver
import tech.solnovia.sdk.location.GoogleXpointLocationProvider
import tech.solnovia.sdk.location.XpointLocationProvider

/**
 * Xpoint SDK primary class, in case of simplified SDK usage via XpointSdkApi interface.
 *
 */
@Suppress("EXTENDED_DEPRECATION_WARNING", "EXPERIMENTAL_API_USAGE")
class XpointSdk(
        services: XpointSdkServices
) : CommonSdk(services) {

//Lifecycling---------------------------------------------------------------------------------

    override public fun wageringEnd(onDone: (() -> Unit)?, onException: ((Exception) -> Unit)?){
        wageringEndCore(onDone, onException)
    }

    override fun login(userId: String, client: String?, customData: String?) {
        super.login(userId, client, customData)
        // Subscribing after the base login lets a new session resume location updates; the call
        // does nothing when already subscribed or when location permission is missing.
        subscribeLocationUpdates()
    }

    @Deprecated("Use static XpointSdk.init()")
    @Suppress("DeprecatedCallableAddReplaceWith")
    fun init(credentialProvider: CredentialProvider){
        // Unlike the static init, this builds no services or instance. It only stores the key in
        // the shared field and copies credentials into this instance, and it passes custom data
        // even when null.
        storedSafetyNetApiKey = credentialProvider.getSafetyNetApiKey()
        credentialProvider.getClient()?.let {updateClientKey(it)}
        credentialProvider.getUserId()?.let {updateUserId(it)}
        updateCustomData(credentialProvider.getCustomData())
    }

    override fun checkIfInitiated() {
        super.checkIfInitiated()
        // Re-subscribing here restores location updates and the lifecycle observer that
        // doOnNoActiveSessions released.
        subscribeLocationUpdates()
        subscribeLifecycleObserver()
    }

    override fun doOnNoActiveSessions() {
        unsubscribeLocationUpdates()
        unsubscribeLifecycleObserver()
        // The receiver is unregistered only when init stored a non-null registerReceiver result.
        // Both fields are cleared so a repeated call skips unregistering an already removed
        // receiver, which Android rejects with IllegalArgumentException.
        wifiManagerIntent?.let {
            // requireNotNull throws IllegalArgumentException if use(context) was never called.
            val context = requireNotNull(appContext) { Deobfuscator.getString(-12987821595132L) }
            wifiScanReceiver?.let { receiver -> context.unregisterReceiver(receiver) }
            wifiScanReceiver = null
            wifiManagerIntent = null
        }
    }



//--------------------------------------------------------------------------------------------
    private fun wageringEndCore(onDone: (() -> Unit)?, onException:((Exception)->Unit)?){
        // Location updates stop before the base wageringEnd runs, so no update arrives while the
        // session is being closed.
        unsubscribeLocationUpdates()
        super.wageringEnd(onDone, onException)
    }


    // Runs the base host lookup on the IO dispatcher, bounded by HOST_REQUEST_TIMEOUT.
    override fun host(clientKey: String): String {
        return try {
            runBlocking {
                withTimeout(HOST_REQUEST_TIMEOUT) {
                    withContext(Dispatchers.IO) {
                        super.host(clientKey)
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // A lookup that takes longer than HOST_REQUEST_TIMEOUT (5000 ms) returns a fixed
            // fallback string instead of throwing.
            Deobfuscator.getString(-13138145450492L)
        } catch (e: Throwable) {
            // Any other failure, errors included, also yields a fixed string, so callers always
            // get a String back.
            Deobfuscator.getString(-13262699502076L)
        }
    }

    @Throws(XpointSdkException::class, InterruptedException::class)
    fun suitableJurisdictionAreaTC(clientKey: String, clientBrand: String?): XpointSdkApi.JurisdictionAreas? {
        val ref = AtomicReference<XpointSdkApi.JurisdictionAreas>()
        val error = AtomicReference<Throwable>()
        // The lookup runs on a new thread and join waits for it, so the caller still blocks. If
        // the lookup throws, the exception is thrown again here on the caller's thread.
        val thread = Thread(Runnable {
            ref.set(suitableJurisdictionArea(clientKey, clientBrand))
        })
        // The handler records the failure rather than leaving it to the default handler. Because
        // the handler runs before the thread ends, join makes both the result and the error
        // visible to the reads below.
        thread.setUncaughtExceptionHandler { _, e -> error.set(e) }
        thread.start()
        thread.join()
        error.get()?.let { throw it }
        // This is null when suitableJurisdictionArea itself returned null.
        return ref.get()
    }

    @Deprecated("Use static XpointSdk.enableTimeouts()")
    fun enableTimeout(){
    }


    /**
     * Companion fields are shared by every caller in the process and outlive any one session.
     */
    companion object: KLogging() {

        /**
         * Location update frequency in milliseconds
         */
        const val LOCATION_UPDATE_INTERVAL_MS = 10_000L

        /**
         * Fast update location frequency in milliseconds
         */
        const val LOCATION_FASTEST_UPDATE_INTERVAL_MS = 10_000L

        /**
         * Set only by the static init; its non-null value makes later init calls return this same
         * instance.
         */
        @Volatile
        private var xpointSdk: XpointSdk? = null

        /**
         * Passed to XpointSdkServices as a property reference, so reads through it see later
         * assignments, such as one from the deprecated init.
         */
        @Volatile
        internal var storedSafetyNetApiKey: String? = null

        @Volatile
        private var appContext: Context? = null

        /**
         * Holds what registerReceiver returned; doOnNoActiveSessions reads it to decide whether to
         * unregister.
         */
        private var wifiManagerIntent: Intent? = null

        private var wifiScanReceiver: WifiScanReceiver? = null

        /**
         * Must run before init or the instance getter, which otherwise throw
         * IllegalArgumentException.
         */
        internal fun use(applicationContext: Context){
            appContext = applicationContext
        }

        private val BF_USER_ID: String       = Deobfuscator.getString(-13438793161212L)
        private val BF_CLIENT: String        = Deobfuscator.getString(-13473152899580L)
        private val BF_DEVICE_ID: String     = Deobfuscator.getString(-13503217670652L)

        private const val HOST_REQUEST_TIMEOUT: Long = 5000;

        @JvmStatic
        @get:Throws(GooglePlayServicesRepairableException::class)
        val apiInstance: XpointSdkApi
            get() = instance


        /**
         * Synchronized, so concurrent first callers through this getter create only one instance.
         * Without a prior init it initializes with a stored key and an empty in-memory
         * configuration.
         */
        @JvmStatic
        @get:Synchronized
        @get:Throws(GooglePlayServicesRepairableException::class)
        val instance: XpointSdk
            get() {
                return xpointSdk  ?: init(Deobfuscator.getString(-7473083587068L), InMemoryConfigurationProvider())
            }

        /**
         * Returns null before init, whereas instance would create one.
         */
        internal fun getInstanceUnsafe(): XpointSdk? {
            return xpointSdk
        }

        @JvmStatic
        fun setLoggingSeverity(severity: Severity){
            co.touchlab.kermit.KotlinLogging.updateSeverity(severity)
        }


        @JvmStatic
        @Throws(GooglePlayServicesRepairableException::class)
        fun init(safetyNetApiKey: String, configurationProvider: ConfigurationProvider): XpointSdk {
            xpointSdk?.let {
                logger.d(Deobfuscator.getString(-7679242017276L))
                return it
            }
            storedSafetyNetApiKey = safetyNetApiKey

            // Fails fast when use(context) has not supplied a context.
            val applicationContext = appContext ?: throw IllegalArgumentException(Deobfuscator.getString(-7782321232380L))
            // For one manufacturer, it tries to construct a provider class by reflection with a
            // Context argument. Any failure, such as a missing class or a wrong type, falls back
            // to the Google provider.
            val locationProvider = if (Build.MANUFACTURER.lowercase(Locale.ROOT) == Deobfuscator.getString(-8207522994684L)) {
                try { Class.forName(Deobfuscator.getString(-8237587765756L))
                    .getConstructor(Context::class.java).newInstance(applicationContext) as XpointLocationProvider }
                catch(e: Exception){
                    GoogleXpointLocationProvider(applicationContext)
                }
            }else{
                GoogleXpointLocationProvider(applicationContext)
            }
            locationProvider.serviceAvailability(applicationContext, logger)

            // The services must be published globally before subscribeLocationUpdates, which reads
            // them through XpointSdkServices.getInstance().
            val xpointSdkServices = XpointSdkServices(applicationContext, ::storedSafetyNetApiKey, locationProvider)
            XpointSdkServices.updateInstance(xpointSdkServices)
            val xpointSdk = XpointSdk(xpointSdkServices)
            Companion.xpointSdk = xpointSdk

            subscribeLocationUpdates()

            val receiver = WifiScanReceiver()
            wifiScanReceiver = receiver
            // The receiver is stored first so that doOnNoActiveSessions can unregister it later.
            wifiManagerIntent = applicationContext.registerReceiver(receiver, IntentFilter(Deobfuscator.getString(-8808818416124L)))

            // Each configuration value is applied only when non-null, and before start, so the
            // started SDK already has them.
            configurationProvider.getClient()?.let {xpointSdk.updateClientKey(it)}
            configurationProvider.getUserId()?.let {xpointSdk.updateUserId(it)}
            configurationProvider.getCustomData()?.let {xpointSdk.updateCustomData(it)}
            configurationProvider.getClientBrand()?.let {xpointSdk.updateClientBrand(it)}

            // The first callback logs success and the second wraps the failure in an Error for
            // logging; init returns the instance either way.
            xpointSdk.start(
                { logger.i { Deobfuscator.getString(-12167482841596L) } },
                { logger.e(Error(it)) { Deobfuscator.getString(-9319919524348L) } }
            )
            return xpointSdk
        }




        private val lifecycleObserverManager: LifecycleObserverManager? = LifecycleObserverManager(
            { logger.i { Deobfuscator.getString(-10874697685500L) } },
            { logger.i { Deobfuscator.getString(-9405818870268L) } }
        )

        private fun subscribeLifecycleObserver(){
            lifecycleObserverManager?.subscribeToLifecycle()
        }

        private fun unsubscribeLifecycleObserver(){
            lifecycleObserverManager?.unsubscribeFromLifecycle()
        }

        /**
         * The flag stops repeated subscribe calls from registering twice, and unsubscribe acts
         * only when it is set.
         */
        private var locationUpdatesSubscribed = AtomicBoolean(false)

        private fun subscribeLocationUpdates() {
            if(locationUpdatesSubscribed.get()) return
            val service = XpointSdkServices.getInstance()
            // Without location permission nothing subscribes and the flag stays false, so a later
            // login or checkIfInitiated tries again.
            if(service.permissionChecker.hasLocationPermissions){
                service.subscribeLocationUpdates(LOCATION_UPDATE_INTERVAL_MS, LOCATION_FASTEST_UPDATE_INTERVAL_MS)
                locationUpdatesSubscribed.set(true)
            }
        }

        private fun unsubscribeLocationUpdates() {
            if(locationUpdatesSubscribed.get()) {
                XpointSdkServices.getInstance().unsubscribeLocationUpdates()
                locationUpdatesSubscribed.set(false)
            }
        }


        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun enableTimeouts(){
        }
    }


}
