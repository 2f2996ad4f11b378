/*
 * Bridges the XpointSdk singleton to React Native JavaScript as the module "Xpoint", and every
 * exposed method settles a Promise. prepare must run first: it sets the client key, starts
 * collecting checkResultFlow on a private single-thread scope, enables the SDK timeout and marks
 * the module initialized. Until then each SDK-backed method rejects with code
 * "IllegalStateException". Each flow emission becomes a "checkResultChanged" event with no
 * payload, so JavaScript calls checkResult to read the new state.
 */
package tech.solrero

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.newSingleThreadContext
import tech.solnovia.sdk.CheckResult
import tech.solnovia.sdk.XpointSdk
import tech.solnovia.sdk.getAndroidSystemProperty

class XpointModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener  {
    override fun getName(): String {
        return "Xpoint"
    }

    override fun onHostResume() {
        // Activity `onResume`
    }

    override fun onHostPause() {
        // Activity `onPause`
    }

    /**
     * Cancelling the scope first stops the checkResultFlow collector, and closing the dispatcher
     * then releases its thread; initialized is not reset, so a later prepare takes the
     * already-initialized path and does not resubscribe.
     */
    override fun onHostDestroy() {
        flowScope.cancel()
        flowContext.close()
    }

    /**
     * The dedicated thread runs only the flow collector started in prepare; newSingleThreadContext
     * needs the opt-in and must be closed explicitly, which onHostDestroy does.
     */
    @OptIn(DelicateCoroutinesApi::class)
    private val flowContext: ExecutorCoroutineDispatcher = newSingleThreadContext("XpointModule")
    private val flowScope = CoroutineScope(flowContext)

    init {
        // Registration is what makes onHostDestroy run and free the thread above.
        reactContext.addLifecycleEventListener(this);
    }

    /**
     * Once true, instance and client are non-null, which the !! dereferences in the methods below
     * rely on.
     */
    private var initialized = false
    private var client: String? = null
    private var instance: XpointSdk? = null
    private var safetyNetKey: String? = null

    @ReactMethod
    fun setSafetyNetKey(key: String, promise: Promise) {
        this.safetyNetKey = key
        promise.resolve(true)
    }

    @ReactMethod
    fun prepare(clientKey: String, promise: Promise) {
        // A repeated prepare only forwards a changed key to the SDK; it neither resubscribes to
        // the flow nor calls enableTimeout again.
        if (initialized) {
            if (client != clientKey) {
                client = clientKey
                instance!!.updateClientKey(clientKey)
            }
            promise.resolve(true)
            return;
        }

        try {
            val instance = XpointSdk.instance
            instance.updateClientKey(clientKey)
            instance.checkResultFlow
                .onEach {
                    sendEvent("checkResultChanged", null)
                }
                .launchIn(flowScope)

            instance.enableTimeout()
            // State is recorded only after every SDK call above succeeded; if one throws,
            // initialized stays false and the promise is rejected with the exception message.
            this.instance = instance
            this.client = clientKey
            this.initialized = true
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("Initialization failed", e.message)
        }
    }

    @ReactMethod
    fun login(userId: String, customData: String? = null, promise: Promise) {
        if (!this.initialized)
            return promise.reject("IllegalStateException", "Prepare SDK first")

        try {
            // The SDK gets the key stored by prepare, and the brand is then reset to null, so a
            // brand set before login is cleared and setBrand must follow login to take effect.
            this.instance!!.login(userId, this.client, customData)
            this.instance!!.updateClientBrand(null)
            promise.resolve(true);
        } catch (e: Exception) {
            promise.reject("Attempt to login failed", e.message)
        }
    }

    @ReactMethod
    fun setBrand(brand: String, promise: Promise) {
        if (!this.initialized)
            return promise.reject("IllegalStateException", "Prepare SDK first")

        try {
            this.instance!!.updateClientBrand(brand)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("Failed to update client brand", e.message)
        }
    }

    @ReactMethod
    fun logout(promise: Promise) {
        if (!this.initialized)
            return promise.reject("IllegalStateException", "Prepare SDK first")

        // No try block here: an exception from logout is not turned into a rejection.
        this.instance!!.logout()
        promise.resolve(true);
    }

    @ReactMethod
    fun startWagering(promise: Promise) {
        if (!this.initialized)
            return promise.reject("IllegalStateException", "Prepare SDK first")

        // The promise settles only when the SDK invokes the success or error callback, possibly
        // after this method returns; the error reaches JavaScript as its string form.
        this.instance!!.wageringStart(
            { promise.resolve(true) },
            { error -> promise.reject("Failed to start wagering", error.toString()) }
        )
    }

    @ReactMethod
    fun stopWagering(promise: Promise) {
        if (!this.initialized)
            return promise.reject("IllegalStateException", "Prepare SDK first")

        this.instance!!.wageringEnd(
            { promise.resolve(true) },
            { error -> promise.reject("Failed to stop wagering", error.toString()) }
        )
    }

    @ReactMethod
    fun checkResult(promise: Promise) {
        if (!this.initialized)
            return promise.reject("IllegalStateException", "Prepare SDK first")

        try {
            promise.resolve(this.instance!!.checkResult().asNativeMap())
        } catch (e: Exception) {
            promise.reject("Error Getting Check Result", e)
        }
    }

    @ReactMethod
    fun liteCheck(force: Boolean, promise: Promise) {
        if (!this.initialized)
            return promise.reject("IllegalStateException", "Prepare SDK first")

        try {
            promise.resolve(this.instance!!.liteCheck(force).asNativeMap())
        } catch (e: Exception) {
            promise.reject("Lite check failed", e.message)
        }
    }

    @ReactMethod
    fun version(promise: Promise) {
        promise.resolve("5.3.0");
    }

    @ReactMethod
    fun host(promise: Promise) {
        // Resolves the system property's value, or "prod" when it is not set.
        promise.resolve(getAndroidSystemProperty("debug.xpoint.backend") ?: "prod");
    }

    private fun sendEvent(eventName: String, params: Any?) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * Flattens a CheckResult into a bridge map: allowed comes from the status, a null errors list
     * becomes an empty array, and a null nextCheckType is written as a null string.
     */
    private fun CheckResult.asNativeMap(): WritableMap = Arguments.createMap().apply {
        putString("status", status.name)
        putBoolean("allowed", status.allowed)
        putString("jwt", jwt)
        putArray("errors", Arguments.createArray().apply {
            errors?.forEach { error ->
                pushMap(Arguments.createMap().apply {
                    putInt("code", error.code)
                    putString("description", error.description)
                })
            }
        })
        putInt("nextCheckInterval", nextCheckInterval)
        putString("nextCheckType", nextCheckType?.name)
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // Required by the React Native event emitter; nothing to set up
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Required by the React Native event emitter; nothing to tear down
    }
}
