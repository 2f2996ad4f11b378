/*
 * Exposes a React Native module through which JavaScript calls the XpointSdk singleton to run a
 * session check or look up jurisdiction areas, with results returned through promises. Each
 * request method runs in a coroutine on the default dispatcher. It parses the JS map with
 * getParameters, calls the SDK and converts the result into bridge maps and arrays. Checks are
 * serialized by one mutex and jurisdiction lookups by another, so a check can overlap a lookup but
 * not another check. Any exception becomes a promise rejection carrying its message.
 */
package tech.solrero

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.common.GooglePlayServicesRepairableException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import tech.solnovia.sdk.XpointSdk
import tech.solnovia.sdk.XpointSdkApi

class XpointModernBridge(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

  /**
   * SupervisorJob keeps one failed coroutine from cancelling the scope, so later bridge calls can
   * still launch.
   */
  private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
  private val areaMutex = Mutex()
  private val checkMutex = Mutex()


  override fun getName() = "XpointModernBridge"

  override fun onHostResume() {
  }

  override fun onHostPause() {
  }

  override fun onHostDestroy() {
  }

  data class XpointParameters(
    val client: String,
    val user: String? = null,
    val clientBrand: String? = null,
    val customData: String? = null,
    val jurisdiction: XpointJurisdiction? = null
  )

  data class XpointJurisdiction(val id: String, val name: String)

  @ReactMethod
  @Throws(GooglePlayServicesRepairableException::class)
  fun initializeLogSender(promise: Promise) {
    XpointSdk.instance.initializeLogSender()
    promise.resolve(true)
  }

  @ReactMethod
  fun check(parameters: ReadableMap, promise: Promise) {
    scope.launch {
      // The lock is held until the promise is settled, so a second check waits for the first to
      // resolve or reject.
      checkMutex.withLock {
        runCatching {
          val xpointParameters = getParameters(parameters)
          val xpoint = XpointSdk.instance
          // User is optional in XpointParameters but required here; a null user throws
          // IllegalStateException, which runCatching turns into a rejection.
          val user = xpointParameters.user ?: error("User identifier must be provided")
          // Custom data and jurisdiction are set on the session before checkerLite runs; a missing
          // jurisdiction passes null.
          val session = xpoint.session(xpointParameters.client, user, xpointParameters.clientBrand).apply {
            customData(xpointParameters.customData)
            jurisdictionArea(xpointParameters.jurisdiction?.toArea())
          }

          val result = session.checkerLite().check()

          val errors = Arguments.createArray().apply {
            // A null error list leaves the array empty, so JS always receives an errors array.
            result.errors?.forEach { error ->
              pushMap(Arguments.createMap().apply {
                putInt("code", error.code)
                putString("description", error.description)
              })
            }
          }

          // This map is the value of runCatching, e.g. {allowed: true, jwt: "...", errors: []}.
          Arguments.createMap().apply {
            putBoolean("allowed", result.status.allowed)
            putString("jwt", result.jwt)
            putArray("errors", errors)
          }
        }.onSuccess { promise.resolve(it) }
          .onFailure { promise.reject("Check failed", it.message) }

      }
    }
  }

  @ReactMethod
  fun resolveJurisdiction(parameters: ReadableMap, promise: Promise) {
    scope.launch {
      areaMutex.withLock {
        runCatching {
          val xpointParameters = getParameters(parameters)
          // A null result gives a null preferableArea and an empty candidateAreas array rather
          // than a failure.
          val result = XpointSdk.instance.suitableJurisdictionArea(
            xpointParameters.client,
            xpointParameters.clientBrand,
          )

          Arguments.createMap().apply {
            putMap(
              "preferableArea",
              result?.preferableArea?.asNativeMap()
            )
            putArray(
              "candidateAreas",
              Arguments.createArray().apply {
                result?.candidateAreas?.forEach{ area ->
                  pushMap(area.asNativeMap())
                }
              },
            )
          }
        }.onSuccess { promise.resolve(it) }
          .onFailure { promise.reject("Jurisdiction request failed", it.message) }
      }
    }
  }

  private fun XpointSdkApi.JurisdictionArea.asNativeMap(): ReadableMap = Arguments.createMap().apply {
    putString("id", id)
    putString("name", name)
  }

  /**
   * A missing client, or a jurisdiction without an id or name, throws a NullPointerException
   * through !!. A blank id throws Error. runCatching in both callers catches each of these.
   */
  private fun getParameters(params: ReadableMap): XpointParameters {
    return XpointParameters(
      jurisdiction = params.getMap("jurisdiction")?.let {
        val id = it.getString("id")!!
        if (id.isBlank()) throw Error("Jurisdiction ID cannot be empty")
        XpointJurisdiction(
          id = id,
          name = it.getString("name")!!
        )
      },
      client = params.getString("client")!!,
      user = params.getString("user"),
      customData = params.getString("customData"),
      clientBrand = params.getString("clientBrand")
    )
  }

  /**
   * Converts the parsed jurisdiction into the SDK area type that the session expects.
   */
  private fun XpointJurisdiction.toArea() = XpointSdkApi.JurisdictionArea(id = id, name = name)
}
