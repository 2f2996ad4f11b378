package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import kotlin.time.Duration.Companion.seconds
import tech.solnovia.dto.CheckRequestType

/**
 * Plans the wagering work of each session as actions (see Actions): checks, pings each work
 * period, data sends. An ActionExecutor runs them.
 */
internal class ActionScheduler(
    private val environment: Environment,
    private val sender: Sender,
    private val checker: Checker,
    private val pinger: Pinger,
    private val pingCallback: suspend (Session) -> Unit,
    private val sendCallback: suspend (Session, Boolean) -> Unit,
    private val currentTimestamp: () -> Long,
) {
    /**
     * The first check now, then pings. False when the session has already started.
     */
    fun wageringStart(session: Session): Boolean {
        // A second call for a started session adds nothing, so actions are never planned twice.
        if (!session.markStarted()) return false
        // The first check is due now, ahead of the first ping.
        addCheckAction(session, CheckRequestType.WAGERING_START, currentTimestamp())
        addSendPingAction(session)
        return true
    }

    /**
     * A session that replaces a stopped one: its next interval check comes after the carried delay.
     */
    fun continueWagering(session: Session, initialDelay: Int): Boolean {
        if (!session.markStarted()) return false
        addIntervalCheckAction(session, initialDelay)
        addSendPingAction(session)
        return true
    }

    fun addSendPingAction(session: Session, now: Boolean = false) {
        // With now set the ping is due at once; otherwise it comes after one work period.
        val callTime = currentTimestamp() + if (now) 0L else session.workPeriod().inWholeMilliseconds
        // Adding under the PING name replaces any pending ping, so there is one ping chain per
        // session.
        session.actions.add(Action(PING, callTime) { ping(session) })
    }

    /**
     * New data has come in: send what the session has not sent yet.
     */
    fun addSendInfoActionNow(session: Session) {
        // Calls made before the send runs collapse into one action under the SEND name.
        session.actions.add(Action(SEND, currentTimestamp()) { sender.send(session) })
    }

    /**
     * The next app send is due after the session's app send interval; the APP slot of lastSent
     * holds that time (Session.appSendNeeded).
     */
    fun addAppSendAction(session: Session) {
        val callTime = currentTimestamp() + session.appSendInterval.inWholeMilliseconds
        // The due time is recorded when the action is planned, not when the send runs.
        session.lastSent(CollectedDataType.APP, callTime)
        session.actions.add(Action(APP, callTime) { sendCallback(session, false) })
    }

    /**
     * One check action per session: a FORCE check asked by a ping replaces a planned interval check.
     */
    private fun addCheckAction(session: Session, type: CheckRequestType, callTime: TimeMs) {
        // The CHECK name is shared, so the latest check planned replaces the pending one.
        session.actions.add(Action(CHECK, callTime) { check(session, type) })
    }

    private fun addIntervalCheckAction(session: Session, delaySeconds: Int) {
        // Seconds to milliseconds: an interval of 30 gives now + 30_000.
        val callTime = currentTimestamp() + delaySeconds.seconds.inWholeMilliseconds
        session.nextIntervalCheckTime(callTime)
        addCheckAction(session, CheckRequestType.INTERVAL, callTime)
    }

    /**
     * The checker stores the result in the session; the next interval check follows the server's
     * nextCheckInterval. A null result means the session stopped.
     */
    private suspend fun check(session: Session, type: CheckRequestType) {
        // A check queued before the session stopped does nothing.
        if (!session.isActive()) return
        session.sendCheckEvent()
        val result = checker.check(
            session = session,
            requestType = type,
            ignoreDelay = false,
            isFirstCheck = type.isFirstCheck,
            verifyDataSync = sendCallback,
        )
        // Metrics are sent after every check, whatever its result.
        pingCallback(session)
        // A session stopped during the check gets no further check.
        if (result != null && session.isActive()) {
            logger.d { "Next check for ${session.id} in ${result.nextCheckInterval} s" }
            addIntervalCheckAction(session, result.nextCheckInterval)
        }
    }

    /**
     * Reading the stored result first lets an expired result or a clock set back deny the session
     * locally. A ping that asks for a check (or fails) brings a FORCE check now.
     */
    private suspend fun ping(session: Session) {
        // Must come before isActive, since a deny here stops the session.
        session.lastResult(stopIfDeny = true)
        if (!session.isActive()) return
        val checkNeeded = pinger.doPing(session)
        pingCallback(session)
        if (checkNeeded) {
            // Due now, it replaces the pending interval check under the same name.
            addCheckAction(session, CheckRequestType.FORCE, currentTimestamp())
        }
        // Only reached while active, so a stopped session ends the ping chain.
        addSendPingAction(session)
    }

    /**
     * The logger is tagged with this companion's class.
     */
    companion object : KLogging() {
        private const val CHECK = "check"
        private const val PING = "ping"
        private const val SEND = "send"
        private const val APP = "app"
    }
}
