/*
 * Refreshes the environment's GPS for a session's work period, bounded by its data-collection
 * timeout.
 */
package tech.solnovia.sdk

internal suspend fun CommonSdk.actualizeGpsFor(session: Session) {
    environment.actualizeGps(
        session.workPeriod(),
        metricCollector = session.metricCollector,
        timeout = session.clientConfig.dataCollectionTimeout
    )
}
