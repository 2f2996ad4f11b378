package tech.solnovia.sdk

import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.solnovia.Storage
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.sdk.CheckResponseStatus.ALLOWED
import tech.solnovia.sdk.CheckResponseStatus.DENIED
import tech.solnovia.uuid

class SessionRulesTest {
    private val denies = mutableListOf<Pair<Int, String>>()

    /**
     * Each session gets a fresh id; the listener records the code and reason of every client-side
     * deny.
     */
    private fun session() = Session(SessionKey("k", "u", uuid(), null, EnvironmentType.PROD), "ANDROID", "15", "5.3.0", "sn", { now },
        clientSideDenyListener = { _, r, reason -> denies += r.errors!!.single().code to reason })

    /**
     * nextCheckInterval 300 means the result is due again after 300 000 ms.
     */
    private fun allowed() = CheckResult("jwt", ALLOWED, null, 300, CheckRequestType.INTERVAL, "r")

    // A stored ALLOWED outlives its nextCheckInterval by the 60 s grace period (none with noGracePeriod), then is denied (5010), reported and stopped.
    @Test
    fun resultExpiryAndGrace() {
        val s = session().apply { updateCheckResult(allowed()) }
        val strict = session().apply { updateCheckResult(allowed()) }
        // Exactly at 300 s the interval is over; with no grace period the result is already
        // denied.
        now += 300_000
        assertEquals(DENIED, strict.lastResult(stopIfDeny = false, noGracePeriod = true).status)
        // 359 999 ms is still inside the 60 s grace.
        now += 59_999
        assertEquals(ALLOWED, s.lastResult(stopIfDeny = true).status)
        // At 360 000 ms the result is denied with 5010.
        now += 1
        assertEquals(5010, s.lastResult(stopIfDeny = true).errors!!.single().code)
        // strict's deny is reported too, even with stopIfDeny false.
        assertEquals(listOf(5010, 5010), denies.map { it.first })
        assertFalse(s.isActive(false))
        // Only stopIfDeny stops the session.
        assertTrue(strict.isActive(false))
    }

    // A clock set back denies with 3006, reported as "Time decreasing", and stops the session.
    @Test
    fun timeGoingBackwards() {
        val s = session().apply { updateCheckResult(allowed()) }
        assertEquals(ALLOWED, s.lastResult(true).status)
        // The clock goes back by 1 s after the last check.
        now -= 1000
        assertEquals(3006, s.lastResult(true).errors!!.single().code)
        // Moving forward again adds no second report.
        now += 2000
        assertEquals(listOf(3006 to "Time decreasing"), denies)
        assertFalse(s.isActive(false))
    }

    // The timeout counts from the last access; the isActive() that stops the session returns false and reports the 5010 deny
    // (isActive(false) stays silent); 30 min without a call is inactivity.
    @Test
    fun sessionTimeoutAndInactivity() {
        val s = session().apply { setTimeout(1500) }
        val quiet = session().apply { setTimeout(1500) }
        now += 1000
        // Access at 1000 ms restarts the 1500 ms timeout; at 2000 ms only 1000 ms have passed.
        s.lastResult(false, updateAccessed = true)
        now += 1000
        assertTrue(s.isActive())
        // quiet has passed its timeout at 2000 ms; this silent call stops it, so its later
        // isActive() reports nothing.
        quiet.isActive(false)
        now += 600
        // s was last accessed at 1000 ms; at 2600 ms, 1600 ms have passed, over the 1500 ms
        // timeout.
        assertFalse(s.isActive() || quiet.isActive())
        val idle = session()
        // 31 min exceeds the 30 min inactivity limit; the first call stops and reports, the second
        // just returns false.
        now += 31 * 60_000
        idle.isActive()
        assertFalse(idle.isActive())
        // Reported only once for s and once for idle.
        assertEquals(listOf(5010, 5010), denies.map { it.first })
        assertTrue(denies[1].second.startsWith("Stopping session due to long inactivity"))
    }

    // A stopped ALLOWED session whose next interval check is over 30 s away is replaced under its key with the delay and result; at 30 s or less it starts afresh.
    @Test
    fun continuedSessionCarriesDelay() {
        val sm = SessionManager("ANDROID", "5.3.0", "15", { "sn" }, { now }, null, {})
        val key = SessionKey("k", "u", null, null, EnvironmentType.PROD)
        val old = sm.createOrGetForStarting(key, true).first
        // The next interval check is 120 s away, so the session qualifies for continuation.
        old.apply { markStarted(); updateCheckResult(allowed()); nextIntervalCheckTime(now + 120_000); stop() }
        val (cont, started) = sm.createOrGetForStarting(key, true)
        // The continuation keeps the key, waits 120 s, is not started yet and still holds ALLOWED.
        assertEquals(listOf(old.key, 120.seconds, false, ALLOWED), listOf(cont.key, cont.continuesWithDelay, started, cont.lastResult(false).status))
        // Exactly 30 s is not over the limit, so the next session starts afresh with a new id.
        cont.apply { markStarted(); nextIntervalCheckTime(now + 30_000); stop() }
        val fresh = sm.createOrGetForStarting(key, true).first
        assertNull(fresh.continuesWithDelay)
        assertNotEquals(cont.id, fresh.id)
    }

    companion object {
        // One rising fake clock for all methods, above real time (ObservedTime is global).
        var now = 2_000_000_000_000L

        init {
            Storage.main.setParentDirectory(Files.createTempDirectory("rules").toString())
        }
    }
}
