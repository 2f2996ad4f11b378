/*
 * Sends ping requests to an API host, times each round trip for server-time estimation, and moves
 * the connection state through tryConnecting, then finishConnecting or failConnecting. doPing
 * wraps performPing for a session and reduces the response to a boolean. ping resends to the key
 * and host that lastAnsweredRef recorded from the last successful performPing, so it does nothing
 * until one ping has succeeded.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import io.ktor.client.plugins.ClientRequestException
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.withContext
import tech.solnovia.AtomicReference
import tech.solnovia.uuid
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.PingRequest
import tech.solnovia.dto.PingResponse
import tech.solnovia.dto.SystemInfo
import unnamed.appVersionFull
import kotlin.coroutines.CoroutineContext

internal class Pinger(
    private val state: State,
    private val xpointApi: XpointApi,
    private val environment: Environment,

    private val serverTimeEstimator: ServerTimeEstimator,
    private val currentTimeMillis: () -> Long,

    private val apiInteractionContext: CoroutineContext
) {
    /**
     * The client key and API host of the last ping that was answered.
     */
    private val lastAnsweredRef = AtomicReference<Pair<String, String>?>(null)

    /**
     * A 403 response is singled out so performPing skips logging and failConnecting for it; any
     * other throwable, including non-HTTP ones, gives false.
     */
    private fun isForbiddenException(e: Throwable): Boolean {
        val exception = e as? ClientRequestException
        val statusCode = exception?.response?.status
        return statusCode == HttpStatusCode.Forbidden
    }

    /**
     * Gives true when the response has no code or a force-check code, and also on any failure,
     * including a 403, because getOrDefault(true) swallows it.
     */
    internal suspend fun doPing(session: Session): Boolean {
        return runCatching {
            val response = performPing(session, session.clientKey, apiHost = session.apiHost)
            val code = response.code
            code == null || code.isForceCheck
        }.getOrDefault(true)
    }

    internal suspend fun performPing(
        session: Session?,
        clientKey: String,
        maxAttempts: Int? = null,
        apiHost: String,
    ): PingResponse {
        // Called before the request so that finishConnecting or failConnecting below follows it.
        state.tryConnecting()
        return runCatching {
            // The start and end times bracket the call and give estimateDifference the round-trip
            // window around response.serverTime.
            val startTime = currentTimeMillis()
            val response = withContext(apiInteractionContext) {
                xpointApi.pingapi(
                    pingRequest(session),
                    session?.clientKey ?: clientKey,
                    maxAttempts,
                    apiHost,
                    session?.jurisdictionArea()?.id
                )
            }
            val endTime = currentTimeMillis()
            serverTimeEstimator.estimateDifference(response.serverTime, startTime, endTime)
            state.finishConnecting()
            // Set only on success, with the session's key taking precedence over the clientKey
            // argument, as in the request.
            lastAnsweredRef.value = (session?.clientKey ?: clientKey) to apiHost
            response
        }
            .onFailure {
                // A 403 skips the log and failConnecting, but getOrThrow still rethrows every
                // failure.
                if (!isForbiddenException(it)) {
                    logger.w(it) { "ping error" }
                    state.failConnecting()
                }
            }.getOrThrow()
    }

    /**
     * Pings the host that last answered, e.g. when the network comes back; without force only
     * after a connection error.
     */
    internal suspend fun ping(force: Boolean) {
        val (clientKey, apiHost) = lastAnsweredRef.value ?: return
        if (force || state.sdkState.isConnectionError) {
            // Errors are dropped here; for non-403 failures performPing has already logged them
            // and called failConnecting.
            runCatching { performPing(null, clientKey, apiHost = apiHost) }
        }
    }

    private fun pingRequest(session: Session?): PingRequest {
        // With no session, both ids are fresh uuid() values, the user id is "ping" and custom data
        // is empty.
        val mobileVersion = session?.mobileVersion ?: appVersionFull
        val clientInfo = ClientInfo(
            session?.id ?: uuid(),
            uuid(),
            session?.userId ?: "ping",
            environment.serialNumber(),
            SystemInfo(
                environment.platform,
                mobileVersion,
                session?.webClientVersion,
                mobileVersion,
            ),
            environment.getDeviceInfo(),
            session?.clientBrand,
            session?.customData ?: "",
            jurisdictionArea = session?.jurisdictionArea()
        )

        return PingRequest(clientInfo)
    }

    companion object : KLogging()
}
