/*
 * The app's start on the JVM: under Robolectric (the Android host) it starts the backend stand-in, points the
 * setting debug.xpoint.backend at it, starts MainApplication from the manifest, creates the startup provider as
 * the OS would, starts MainActivity, creates the React Native modules from MainApplication's packages and then
 * plays the JS side from a calls file (README), printing each promise's result, each value returned and each
 * event emitted to JS.
 */
package com.seldanex.run

import android.Manifest
import android.content.Intent
import android.location.Location
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemProperties
import android.telephony.TelephonyManager
import androidx.startup.InitializationProvider
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.LocationResult
import com.seldanex.seldanex.MainActivity
import com.seldanex.seldanex.MainApplication
import io.michaelrocks.paranoid.`Deobfuscator$sdk$Release`
import java.io.File
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.serializer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.WifiScanResultBuilder
import tech.solnovia.backend.Backend
import tech.solnovia.backend.BackendSettings
import tech.solnovia.sdk.XpointSdk

val json = Json { ignoreUnknownKeys = true }

/** The Android side of a run: the app, its modules and the device actions a calls file can ask for. */
class AppHost(backendSettings: BackendSettings, private val out: (String) -> Unit) {
    val backend = Backend(backendSettings)
    lateinit var app: MainApplication
    lateinit var modules: Map<String, NativeModule>

    fun start() {
        SystemProperties.set("debug.xpoint.backend", backend.start())
        app = RuntimeEnvironment.getApplication() as MainApplication
        // Android's getScanResults() is never null (empty before a scan); Robolectric's is null until set.
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(emptyList())
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.seldanex.seldanex.androidx-startup")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val emitter = DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> out("event $name: $data") }
        val reactContext = ReactApplicationContext(app, emitter)
        modules = app.reactNativeHost.packages.flatMap { it.createNativeModules(reactContext) }.associateBy { it.name }
    }

    fun stop() = backend.stop()

    /** Runs the main looper while waiting, as Android would; returns once done() or after timeoutMs. */
    fun idleUntil(timeoutMs: Long, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            // Unlike Android, nothing posted to the main looper runs outside these idle() calls;
            // the sleep gives other threads time between them.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun grantLocation() =
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Delivers a location the way the fused provider broadcasts it to the SDK's PendingIntent. */
    fun deliverLocation(latitude: Double, longitude: Double, accuracy: Float) {
        val location = Location("fused").apply {
            this.latitude = latitude
            this.longitude = longitude
            this.accuracy = accuracy
            time = System.currentTimeMillis()
        }
        val intent = Intent(app, LOCATION_RECEIVER).setAction(LOCATION_ACTION)
        SafeParcelableSerializer.serializeToIntentExtra(
            LocationResult.create(listOf(location)), intent, "com.google.android.gms.location.EXTRA_LOCATION_RESULT_BYTES"
        )
        app.sendBroadcast(intent)
        // Unlike Android, the broadcast is only queued until the main looper is idled.
        idleUntil(0)
    }

    fun setWifi(results: JsonArray) {
        val wifiManager = app.getSystemService(WifiManager::class.java)
        shadowOf(wifiManager).setScanResults(results.map {
            val o = it.jsonObject
            WifiScanResultBuilder()
                .setSsid("\"${o.str("ssid")}\"")
                .setBssid(o.str("bssid"))
                .setRssi(o["level"]!!.jsonPrimitive.int)
                .setFrequency(o["frequency"]?.jsonPrimitive?.int ?: 2412)
                .build()
        })
        // The SDK registers its Wi-Fi receiver for the action its string table names.
        app.sendBroadcast(Intent(`Deobfuscator$sdk$Release`.getString(-8808818416124L)))
        idleUntil(0)
    }

    fun setCells(cells: JsonArray) {
        val telephonyManager = app.getSystemService(TelephonyManager::class.java)
        shadowOf(telephonyManager).setAllCellInfo(cells.map {
            val o = it.jsonObject
            CellInfoLteBuilder.newBuilder()
                .setRegistered(true)
                .setCellIdentity(
                    CellIdentityLteBuilder.newBuilder()
                        .setCi(o["ci"]!!.jsonPrimitive.int)
                        .setTac(o["tac"]!!.jsonPrimitive.int)
                        .setMcc(o.str("mcc"))
                        .setMnc(o.str("mnc"))
                        .build()
                )
                .build()
        })
    }

    companion object {
        // The receiver and action the SDK's location PendingIntent names.
        val LOCATION_RECEIVER = tech.solnovia.sdk.location.LocationBroadcastReceiver::class.java
        val LOCATION_ACTION = tech.solnovia.sdk.location.GoogleXpointLocationProvider.ACTION_PROCESS_UPDATES
    }
}

private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull

/** A promise that records what it gets, as JS would see it. */
class RecordingPromise : Promise {
    private val latch = CountDownLatch(1)
    var result: String? = null

    val settled get() = latch.count == 0L

    private fun settle(text: String) {
        if (result == null) result = text
        latch.countDown()
    }

    override fun resolve(value: Any?) = settle("resolved: $value")
    override fun reject(code: String, message: String?) = settle("rejected: $code: $message")
    override fun reject(code: String, throwable: Throwable) = settle("rejected: $code: $throwable")

    fun await(seconds: Long) = latch.await(seconds, TimeUnit.SECONDS)
}

/** Plays the JS side: each entry of the calls file in turn. */
class CallPlayer(private val host: AppHost, private val out: (String) -> Unit) {
    private var sdkValue: Any? = null

    fun play(entry: JsonObject) {
        when {
            "module" in entry -> callModule(entry.str("module")!!, entry.str("method")!!, entry.args(), entry.timeout())
            "sdk" in entry -> entry["sdk"]!!.jsonArray.forEach { callSdk(it.jsonObject) }
            "device" in entry -> device(entry)
            "wait" in entry -> host.idleUntil(entry["wait"]!!.jsonPrimitive.long)
        }
    }

    private fun JsonObject.args() = this["args"]?.jsonArray ?: JsonArray(emptyList())
    private fun JsonObject.timeout() = this["timeoutMs"]?.jsonPrimitive?.long ?: 30_000L

    fun callModule(moduleName: String, methodName: String, args: JsonArray, timeoutMs: Long = 30_000L): RecordingPromise {
        val module = host.modules.getValue(moduleName)
        val method = module.javaClass.methods.first {
            it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) &&
                it.parameterCount == args.size + if (it.parameterTypes.last() == Promise::class.java) 1 else 0
        }
        val promise = RecordingPromise()
        val values = args.mapIndexed { i, a -> convert(a, method.parameterTypes[i], method.genericParameterTypes[i]) }
        out("> $moduleName.$methodName(${args.joinToString()})")
        if (method.parameterCount == args.size) {
            out("  returned: ${method.invoke(module, *values.toTypedArray())}")
            return promise
        }
        // Unlike React Native, which runs module methods on its own module thread, this runs on
        // the calling thread.
        method.invoke(module, *(values + promise).toTypedArray())
        host.idleUntil(timeoutMs) { promise.settled }
        // A promise still unsettled after timeoutMs prints as pending, where JS would keep
        // waiting.
        out("  " + (promise.result ?: "pending"))
        return promise
    }

    /** One step of a chain on XpointSdk.apiInstance, applied to the previous step's result. */
    private fun callSdk(step: JsonObject) {
        val name = step.str("method")!!
        val args = step.args()
        val target = if (step["new"]?.jsonPrimitive?.booleanOrNull == true || sdkValue == null) XpointSdk.apiInstance else sdkValue!!
        val method = target.javaClass.methods.filter { it.name == name && it.parameterCount == args.size }
            .firstOrNull { m -> args.withIndex().all { (i, a) -> fits(a, m.parameterTypes[i]) } }
            ?: error("no method $name/${args.size} on ${target.javaClass.name}")
        method.isAccessible = true
        out("> sdk.$name(${args.joinToString()})")
        sdkValue = try {
            method.invoke(target, *args.mapIndexed { i, a -> convertSdkArg(a, method, i, name) }.toTypedArray())
                .also { out("  returned: $it") }
        } catch (e: java.lang.reflect.InvocationTargetException) {
            out("  threw: ${e.targetException}")
            null
        }
        host.idleUntil(step["waitMs"]?.jsonPrimitive?.long ?: 0)
    }

    private fun fits(a: JsonElement, type: Class<*>) = when {
        a is JsonPrimitive && a.isString && a.content == "callback" -> kotlin.Function::class.java.isAssignableFrom(type)
        a is JsonPrimitive && a.isString -> type == String::class.java || type.isEnum
        a is JsonPrimitive && a.booleanOrNull != null -> type == Boolean::class.java || type == java.lang.Boolean::class.java
        a is JsonPrimitive && a !is JsonNull -> type.isPrimitive || Number::class.java.isAssignableFrom(type)
        else -> !type.isPrimitive
    }

    private fun convertSdkArg(a: JsonElement, method: Method, i: Int, name: String): Any? {
        val type = method.parameterTypes[i]
        if (!kotlin.Function::class.java.isAssignableFrom(type)) return convert(a, type, method.genericParameterTypes[i])
        // A function-typed parameter gets a callback that prints what it receives.
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, m, callArgs ->
            when (m.name) {
                "invoke" -> out("  callback $name[$i]: ${callArgs?.joinToString() ?: ""}")
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === callArgs?.get(0)
                else -> "callback"
            }
        }
    }

    private fun convert(a: JsonElement, type: Class<*>, generic: java.lang.reflect.Type): Any? = when {
        a is JsonNull -> null
        type == String::class.java -> a.jsonPrimitive.content
        type == Boolean::class.javaPrimitiveType || type == java.lang.Boolean::class.java -> a.jsonPrimitive.content.toBoolean()
        type == Int::class.javaPrimitiveType || type == Integer::class.java -> a.jsonPrimitive.int
        type == Long::class.javaPrimitiveType || type == java.lang.Long::class.java -> a.jsonPrimitive.long
        type == Double::class.javaPrimitiveType || type == java.lang.Double::class.java -> a.jsonPrimitive.double
        type.isEnum -> type.enumConstants.first { (it as Enum<*>).name == a.jsonPrimitive.content }
        type == ReadableMap::class.java -> toMap(a.jsonObject)
        else -> json.decodeFromJsonElement(serializer(generic), a)
    }

    private fun toMap(o: JsonObject): WritableMap = WritableMap().apply {
        o.forEach { (k, v) ->
            when {
                v is JsonObject -> putMap(k, toMap(v))
                v is JsonNull -> putString(k, null)
                v.jsonPrimitive.isString -> putString(k, v.jsonPrimitive.content)
                v.jsonPrimitive.booleanOrNull != null -> putBoolean(k, v.jsonPrimitive.booleanOrNull!!)
                else -> putDouble(k, v.jsonPrimitive.double)
            }
        }
    }

    private fun device(entry: JsonObject) {
        out("> device ${entry.str("device")}")
        when (entry.str("device")) {
            "grantLocation" -> host.grantLocation()
            "location" -> host.deliverLocation(
                entry["lat"]!!.jsonPrimitive.double, entry["lon"]!!.jsonPrimitive.double,
                entry["accuracy"]?.jsonPrimitive?.double?.toFloat() ?: 10f
            )
            "wifi" -> host.setWifi(entry["results"]!!.jsonArray)
            "cells" -> host.setCells(entry["cells"]!!.jsonArray)
            // The hourly log-upload round comes now.
            "logRound" -> {
                runBlocking { XpointSdk.instance.logSubmitter.trySubmit() }
                out("  backend has log uploads of ${host.backend.receivedLogs.map { it.size }} bytes")
            }
            "refuseNextLogUpload" -> host.backend.failNextLogUpload()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val file = json.parseToJsonElement(File(System.getProperty("calls")).readText()).jsonObject
        // A jwt is printed by its first characters.
        val print = { line: String -> println(line.replace(Regex("(jwt=[\\w-]{16})[\\w.-]*"), "$1...")) }
        val host = AppHost(json.decodeFromJsonElement(BackendSettings.serializer(), file["backend"] ?: JsonObject(emptyMap())), print)
        host.start()
        print("started: ${host.app.javaClass.simpleName}, modules ${host.modules.keys}")
        try {
            val player = CallPlayer(host, print)
            file["calls"]!!.jsonArray.forEach { player.play(it.jsonObject) }
            print("backend requests: " + host.backend.requests.groupingBy { it }.eachCount())
        } finally {
            host.stop()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("calls", File(args[0]).absolutePath)
            val result = JUnitCore().run(RunApp::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
