/*
 * Asks the backend which jurisdiction areas suit a raw client key, without creating a session. The
 * key is split into a client key and an environment, which supplies the routing URL for loading
 * client configuration. GPS is refreshed on a best-effort basis, and only the newest stored fix is
 * sent. A single request goes out with freshly generated ids and a placeholder user. The
 * preferable and candidate areas in the response are mapped to API types.
 */
package tech.solnovia.sdk

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import tech.solnovia.dto.CheckPhase
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.JurisdictionAreaRequest
import tech.solnovia.dto.SystemInfo
import tech.solnovia.uuid
import unnamed.appVersionFull

internal suspend fun CommonSdk.suitableJurisdictionAreaBody(
    clientKey: String,
    clientBrand: String?,
): XpointSdkApi.JurisdictionAreas {
    val (key, env) = EnvironmentType.splitRawKey(clientKey)
    var config = clientConfigService.getClientConfig(
        clientKey = key,
        routingServiceUrl = env.routingServiceURL,
    )

    // Failures here, including an uninitiated SDK, are only logged, and the request still goes out
    // with whatever GPS data is already stored.
    try {
        checkIfInitiated()
        val metricCollector = MetricCollector(services.currentTimeMillis)
        environment.actualizeGps(10.seconds, metricCollector, config.dataCollectionTimeout)
    } catch (e: Exception) {
        CommonSdk.logger.w("Actualization failed", e)
    }
    // Reading from timestamp 0 takes every stored item, and the one with the largest timestamp is
    // kept; if there are none, `gpsLocations` below becomes an empty list.
    val gpsItem = environment.collectedData.gpsItemsRepo.getItems(previousReadTimestamp = 0L)
        ?.maxByOrNull { it.timestamp }

    // Uses a 15-minute validation timeout, whereas session start uses 30 seconds for its host
    // choice.
    val apiHost = config.selectApiForJASelection(validationTimeout = 15.minutes)
    // The same id is used for both requestId and initialRequestId, while sessionId gets its own
    // fresh id.
    val requestId = uuid()

    val result = xpointApi.jurisdictionArea(
        clientKey = key,
        request = JurisdictionAreaRequest(
            ClientInfo(
                sessionId = uuid(),
                requestId = requestId,
                userId = "no_user",
                deviceId = environment.serialNumber(),
                systemInfo = SystemInfo(
                    platform = environment.platform,
                    systemVersion = appVersionFull,
                    xpintSdkVersion = null,
                    implementationSdkVersion = appVersionFull,
                ),
                deviceInfo = environment.getDeviceInfo(),
                clientBrand = clientBrand,
                customData = null,
                requestType = CheckRequestType.JURISDICTION_AREA,
                checkPhase = CheckPhase.INITIAL,
                initialRequestId = requestId,
            ),
            gpsLocations = gpsItem?.let { listOf(it) } ?: emptyList(),
        ),
        apiHost = apiHost,
    )

    // A missing preferable area stays `null`, and candidate areas are mapped one for one, keeping
    // their order.
    return XpointSdkApi.JurisdictionAreas(
        preferableArea = result.preferableArea?.toApiArea(),
        candidateAreas = result.candidateAreas.map { it.toApiArea() },
    )
}
