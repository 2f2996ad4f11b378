package tech.solnovia.sdk

import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.solnovia.Storage
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.CheckRequestType.FORCE
import tech.solnovia.dto.CheckRequestType.INTERVAL
import tech.solnovia.dto.CheckRequestType.WAGERING_START
import tech.solnovia.dto.CheckStatus
import tech.solnovia.dto.DebugInfo
import tech.solnovia.dto.DeviceInfo
import tech.solnovia.dto.ForceCheckInitResponse
import tech.solnovia.dto.ForceCheckStatus
import tech.solnovia.dto.ForceCheckStatusResponse
import tech.solnovia.dto.JurisdictionArea
import tech.solnovia.dto.JurisdictionAreaDictionaryResponse
import tech.solnovia.dto.PingResponse

/** A fake clock, API (counting calls) and environment for rule tests. */
internal class Fakes {
    var now = 2_000_000_000_000L
    /**
     * The check type returned by each ping; null stands for a ping without a code.
     */
    var code: CheckRequestType? = null
    var fail = false
    val calls = mutableListOf<String>()

    /**
     * Proxy implementation of XpointApi: every call is recorded by method name, and methods not
     * listed return null.
     */
    val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XpointApi::class.java)) { _, m, _ ->
        calls += m.name
        when (m.name) {
            "pingapi" -> if (fail) throw IllegalStateException() else PingResponse(now + 5000, code)
            "resolveRoutedEnvironment" -> """{"features": {"stand": ["http://h"], "ja-stand": ["http://h"]}}"""
            "jurisdictionAreaDictionary" -> JurisdictionAreaDictionaryResponse(listOf(JurisdictionArea("NJ", "New Jersey")))
            "checkStatus" -> CheckStatus(status = CheckResponseStatus.ALLOWED, nextCheckInterval = 300, nextCheckType = INTERVAL)
            "initForce" -> ForceCheckInitResponse("job", DebugInfo("1"))
            "forceResult" -> ForceCheckStatusResponse(ForceCheckStatus.IN_PROGRESS)
            else -> null
        }
    } as XpointApi

    /**
     * An environment that collects nothing and has no network hooks.
     */
    val env = object : Environment("app", "ANDROID", "id", { now }) {
        override suspend fun updateCoordinateInfo(workPeriod: Duration, metricCollector: MetricCollector, timeout: Duration) {}
        override suspend fun updateDeviceInfo(appScanNeeded: Boolean, metricCollector: MetricCollector) {}
        override fun getDeviceInfo() = DeviceInfo("m", "d", "15", 35)
        override fun init() {}
        override fun getAdId() = ""
        override fun osVersion() = "15"
        override fun serialNumber() = "sn"
        override fun setNetworkAvailabilityCallback(networkAvailabilityChanged: (Boolean) -> Unit) = Result.success {}
    }
}

class PingRulesTest {
    // A ping asks for a check when its code is a force type, missing, or the ping fails; it sets the server time estimate.
    @Test
    fun pingSayingForce() = runBlocking {
        Storage.main.setParentDirectory(Files.createTempDirectory("rules").toString())
        val f = Fakes()
        val estimator = ServerTimeEstimator()
        val pinger = Pinger(State(FlowBasedStateListener()), f.api, f.env, estimator, { f.now }, EmptyCoroutineContext)
        val s = Session(SessionKey("k", "u", "s1", null, EnvironmentType.PROD), "ANDROID", "15", "5.3.0", "sn", { f.now })
        s.apiHost = "http://h"
        // Each code is set before its own ping; results are kept in ping order.
        val asks = listOf(INTERVAL, FORCE, WAGERING_START, null).map { f.code = it; pinger.doPing(s) }
        assertEquals(listOf(false, true, true, true), asks)
        // The estimate follows the last successful ping: fake now + 5000.
        assertEquals(f.now + 5000, estimator.serverTime(f.now))
        f.code = INTERVAL
        f.fail = true
        // A failed ping asks for a check even when the last code was INTERVAL.
        assertTrue(pinger.doPing(s))
    }
}
