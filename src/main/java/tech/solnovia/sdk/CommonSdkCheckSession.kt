/*
 * After the ping job completes, sends the whole session under lite-plus; otherwise sends GPS only
 * when synchronous checking is off.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.Job

internal suspend fun CommonSdk.checkSession(
    pingJob: Job,
    litePlusEnabled: Boolean,
    session: Session
) {
    pingJob.join()
    when {
        litePlusEnabled -> sender.send(session)
        session.synchronousCheckerEnabled.not() -> sender.sendGps(
            currentSession = session
        )
    }
}
