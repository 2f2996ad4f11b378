/*
 * Picks the API server for the session's jurisdiction area with a 30-second validation timeout; on
 * any failure, apiHost stays unchanged.
 */
package tech.solnovia.sdk

import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal suspend fun pingApiHost(session: Session, clientConfig: ClientConfig) {
    runCatching {
        val area = session.jurisdictionArea()
        val selectedApiServer =
            clientConfig.selectApiForJA(area?.id, validationTimeout = 30.toDuration(DurationUnit.SECONDS))
        session.apiHost = selectedApiServer
    }
}
