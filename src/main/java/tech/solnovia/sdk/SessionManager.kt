/*
 * Creates, finds and removes SDK sessions, keeping each one in three maps: by full key, by key
 * with the session id cleared, and by id string. createOrGet looks a key up before it builds a
 * Session, then registers the new session in all three maps; deleteSession stops a session and
 * takes it out of all three. createOrGetForStarting either reuses a session or replaces an
 * inactive one with a new session that inherits its fields. Each session gets a callback that
 * calls the no-active-sessions listener once no started, active session is left.
 */
package tech.solnovia.sdk

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import tech.solnovia.CasMap
import tech.solnovia.uuid

internal class SessionManager(
    private val platform: String,
    private val appVersionFull: String,
    private val osVersion: String,
    private val serialNumberProvider: () -> String,
    private val currentTimeMillis: () -> Long,
    private val clientConfigService: ClientConfigService? = null,
    private val noActiveSessionsListener: () -> Unit,
    private val clientSideDenyListener: ((Session, CheckResult, String) -> Unit)? = null
) {
    private val sessionsByKey = CasMap<SessionKey, Session>()
    /**
     * A later session whose key differs only by session id replaces the earlier one here, so a key
     * without an id resolves to the most recently created such session.
     */
    private val sessionsByKeyWithoutSessionId = CasMap<SessionKey, Session>()

    private val sessionsById = CasMap<String, Session>()

    /**
     * The Boolean is true only when an existing active session is returned as it is. It is false
     * for a session that has not started when a start is needed, and for the replacement built
     * from an inactive session.
     */
    fun createOrGetForStarting(sessionKey: SessionKey, startNeeded: Boolean): Pair<Session, Boolean> {
        val session = createOrGet(sessionKey)
        if (startNeeded && !session.hasStarted()) {
            return session to false
        } else if (session.isActive(false)) {
            return session to true
        } else {
            deleteSession(session)
            // The old key and the remaining delay are only kept when the next interval check is more than 30 seconds away
            var newDelay = session.nextIntervalCheckTime()?.let {
                (it - currentTimeMillis()).toDuration(DurationUnit.MILLISECONDS)
            }
            // Example: a next check 45 s away keeps the old key and continues with a 45 s delay. A
            // check 20 s away, or no next check at all, gives a session under the caller's key
            // with no delay.
            if (newDelay != null && newDelay <= 30.toDuration(DurationUnit.SECONDS)) {
                newDelay = null
            }
            val newSession = createOrGet(
                sessionKey = if (newDelay != null) session.key else sessionKey,
                continuesWithDelay = newDelay
            )
            // Runs after createOrGet, so the replacement carries the old session's fields
            // whichever key it got.
            newSession.copyFields(session)
            return newSession to false
        }
    }

    fun createOrGet(
        sessionKey: SessionKey,
        continuesWithDelay: Duration? = null
    ): Session {
        val newKey: SessionKey
        // Without an id, any session sharing the rest of the key is reused; a fresh uuid is
        // assigned only on a miss.
        if (sessionKey.sessionId == null) {
            val snapshot = sessionsByKeyWithoutSessionId.snapshot()
            snapshot[sessionKey]?.let {
                return it
            }

            newKey = sessionKey.copy(sessionId = uuid())
        } else {
            val snapshot = sessionsByKey.snapshot()
            snapshot[sessionKey]?.let {
                return it
            }
            val keyWithoutSessionId = sessionKey.copy(sessionId = null)
            // A key with an id can still resolve to a session that holds a different id when the
            // rest of the key matches.
            sessionsByKeyWithoutSessionId.snapshot()[keyWithoutSessionId]?.let {
                return it
            }

            newKey = sessionKey
        }
        val sessionId = checkNotNull(newKey.sessionId)
        val whenSessionStopped = {
            if (activeSessions().isEmpty()) {
                noActiveSessionsListener()
            }
        }
        val session = Session(
            key = newKey,
            platform = platform,
            osVersion = osVersion,
            mobileVersion = appVersionFull,
            serialNumber = serialNumberProvider(),
            currentTimeMillis = currentTimeMillis,
            clientConfigService = clientConfigService,
            continuesWithDelay = continuesWithDelay,
            whenSessionStopped,
            clientSideDenyListener = clientSideDenyListener
        )
        sessionsByKey[newKey] = session
        sessionsByKeyWithoutSessionId[newKey.copy(sessionId = null)] = session
        sessionsById[sessionId] = session
        return session
    }

    fun deleteSession(sessionState: Session) {
        val sessionId = checkNotNull(sessionState.key.sessionId)
        sessionState.stop()
        sessionsByKey.remove(sessionState.key)
        sessionsByKeyWithoutSessionId.remove(sessionState.key.copy(sessionId = null))
        sessionsById.remove(sessionId)
    }

    fun getBy(sessionId: String): Session? {
        return sessionsById.snapshot()[sessionId]
    }

    fun activeSessions(): Collection<Session> {
        return sessionsById.snapshot()
            .values
            .filter { it.isActive() && it.hasStarted() }
    }
}
