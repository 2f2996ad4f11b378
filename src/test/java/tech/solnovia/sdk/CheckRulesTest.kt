package tech.solnovia.sdk

import java.nio.file.Files
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.solnovia.Storage
import tech.solnovia.dto.CheckRequestType.FORCE
import tech.solnovia.dto.CheckRequestType.INTERVAL
import tech.solnovia.dto.MetricRequest
import tech.solnovia.dto.MetricType

class CheckRulesTest {
    private val f = Fakes()
    private val session = Session(SessionKey("k", "u", "s1", null, EnvironmentType.PROD), "ANDROID", "15", "5.3.0", "sn", { f.now })
    private val metrics = Channel<MetricRequest>(Channel.UNLIMITED)
    private var delays = 0
    /**
     * Every delay is counted and then suspends until cancelled, so a check parks at its first
     * wait.
     */
    private val checker = Checker(f.api, f.env, metrics, { f.now }, { delays++; awaitCancellation() }, EmptyCoroutineContext) { _, _ -> null }

    init {
        // Storage writes go to a fresh temporary directory.
        Storage.main.setParentDirectory(Files.createTempDirectory("checks").toString())
    }

    // The sync check collects data afresh for every force check, as the legacy one does, not only for the first.
    @Test
    fun syncCheckForcesDataForForceChecks() = runBlocking {
        val forced = mutableListOf<Boolean>()
        // The collector records the force flag, then throws to end the check after the first
        // collection; runCatching absorbs that throw.
        runCatching { checker.syncCheck(session, FORCE, true, false) { _, force -> forced += force; error("stop") } }
        assertEquals(listOf(true), forced)
    }

    // A plain check has no force polls; the session's collected metrics still go with its metric request.
    @Test
    fun plainCheckSendsCollectedMetrics() = runBlocking {
        session.metricCollector.addMeasurement(MetricType.ROUTE_SEND_TIME, 5)
        // The fake API answers ALLOWED with no force step.
        assertEquals(CheckResponseStatus.ALLOWED, checker.legacyCheck(session, INTERVAL, true, true) { _, _ -> }!!.status)
        // The channel is unlimited, so sending metrics never suspends the check.
        assertTrue(metrics.receive().metrics.any { it.metric == MetricType.ROUTE_SEND_TIME })
    }

    // Cancelling a check while it waits for the force result stops it: no more polls or attempts, no generic deny.
    @Test
    fun cancelledCheckStops() = runBlocking {
        val job = launch { checker.legacyCheck(session, FORCE, true, false) { _, _ -> } }
        // Spin until the check reaches its first delay, the wait for the force result.
        while (delays == 0) yield()
        job.cancelAndJoin()
        // One delay means no poll ran after cancellation.
        assertEquals(1, delays)
        assertNull(session.accessDeniedState)
    }
}
