/*
 * Declares the calls the SDK makes to its server. Session-bound checks and data uploads take a
 * Session, while ping, logs, routing and jurisdiction lookups take a client key or host directly.
 * XpointApiImpl implements each call over HTTP, and setUserAgent supplies the user agent for the
 * calls not tied to a session.
 */
package tech.solnovia.sdk

import java.io.IOException

import tech.solnovia.dto.ApiResponse
import tech.solnovia.dto.AppItem
import tech.solnovia.dto.AuxMetricsRequest
import tech.solnovia.dto.BatchedItems
import tech.solnovia.dto.CellItem
import tech.solnovia.dto.CheckStatus
import tech.solnovia.dto.ClientSideDenyRequest
import tech.solnovia.dto.CommonRequest
import tech.solnovia.dto.DeviceItem
import tech.solnovia.dto.ForceCheckInitResponse
import tech.solnovia.dto.ForceCheckStatusRequest
import tech.solnovia.dto.ForceCheckStatusResponse
import tech.solnovia.dto.GameTypesRequest
import tech.solnovia.dto.GameTypesResponse
import tech.solnovia.dto.GpsItem
import tech.solnovia.dto.Items
import tech.solnovia.dto.JurisdictionAreaDictionaryRequest
import tech.solnovia.dto.JurisdictionAreaDictionaryResponse
import tech.solnovia.dto.JurisdictionAreaRequest
import tech.solnovia.dto.JurisdictionAreaResponse
import tech.solnovia.dto.LocationCheckRequest
import tech.solnovia.dto.MetricRequest
import tech.solnovia.dto.PcAppItem
import tech.solnovia.dto.PingRequest
import tech.solnovia.dto.PingResponse
import tech.solnovia.dto.SignLogsRequest
import tech.solnovia.dto.SignLogsResponse
import tech.solnovia.dto.WiFiItem

interface XpointApi {
    /**
     * XpointApiImpl stores this as the default User-Agent for calls that are not given a session's
     * own.
     */
    fun setUserAgent(userAgent: String)

    suspend fun checkStatus(session: Session, request: CommonRequest): CheckStatus

    suspend fun initForce(session: Session, request: CommonRequest): ForceCheckInitResponse

    @Throws(IOException::class)
    suspend fun forceResult(session: Session, request: ForceCheckStatusRequest): ForceCheckStatusResponse

    @Throws(IOException::class)
    suspend fun locationCheck(session: Session, request: LocationCheckRequest): CheckStatus

    suspend fun gps(session: Session, items: Items<GpsItem>): ApiResponse

    suspend fun wifi(session: Session, items: BatchedItems<WiFiItem>): ApiResponse

    suspend fun cells(session: Session, items: BatchedItems<CellItem>): ApiResponse

    suspend fun pcapp(session: Session, items: BatchedItems<PcAppItem>): ApiResponse

    suspend fun app(session: Session, items: BatchedItems<AppItem>): ApiResponse

    suspend fun deviceinfo(session: Session, items: Items<DeviceItem>): ApiResponse

    /**
     * Default arguments declared here apply to every implementation, since overrides cannot
     * redeclare them. In XpointApiImpl a null maxAttempts means one attempt, and a null jaId sends
     * no jaId parameter.
     */
    suspend fun pingapi(request: PingRequest, clientKey: String, maxAttempts: Int? = null, apiHost: String, jaId: String? = null): PingResponse

    @Throws(IOException::class)
    suspend fun metrics(session: Session, request: MetricRequest): ApiResponse

    /**
     * In XpointApiImpl the two log calls answer false rather than throwing, and null optional
     * values are left out of the query.
     */
    suspend fun shouldSendLogs(clientKey: String, deviceID: String, clientBrand: String? = null, userID: String? = null, platform: String? = null): Boolean

    suspend fun sendLogs(logs: ByteArray, clientKey: String, deviceID: String, clientBrand: String?, userID: String?, platform: String?): Boolean

    suspend fun sendAuxMetrics(session: Session, request: AuxMetricsRequest): Boolean

    @Throws(IOException::class)
    suspend fun signLogs(request: SignLogsRequest, apiHost: String): SignLogsResponse

    /**
     * XpointApiImpl answers null when the routing service returns 404 or an empty or blank body.
     */
    suspend fun resolveRoutedEnvironment(clientKey: String, routingServiceUrl: String): String?

    suspend fun gameTypes(clientKey: String, request: GameTypesRequest, apiHost: String): GameTypesResponse

    suspend fun jurisdictionArea(clientKey: String, request: JurisdictionAreaRequest, apiHost: String): JurisdictionAreaResponse

    suspend fun jurisdictionAreaDictionary(clientKey: String, request: JurisdictionAreaDictionaryRequest, apiHost: String): JurisdictionAreaDictionaryResponse

    @Throws(IOException::class)
    suspend fun submitMissingResult(clientKey: String, request: ClientSideDenyRequest, apiHost: String): ApiResponse
}
