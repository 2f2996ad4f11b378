/*
 * Implements the SDK's server calls on one ktor OkHttp client, with small helpers that set a flag
 * bit, classify failed requests by status or message text, and hash a client name. Every call
 * funnels into send, which builds the URL, adds the headers and query parameters, and returns the
 * raw response. post wraps send: it encodes the body as JSON and decodes the reply into the type
 * the calling signature declares. Status handling is chosen per request, so some calls throw on an
 * error status and others read it.
 */
package tech.solnovia.sdk

import com.soywiz.krypto.sha1
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.content.ByteArrayContent
import io.ktor.content.TextContent
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.isSuccess
import java.io.IOException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import tech.solnovia.AtomicReference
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
import tech.solnovia.gzip

/**
 * Sets or clears only bit 0: 6L.setLastBit(true) is 7 and 7L.setLastBit(false) is 6, with the
 * other bits untouched.
 */
internal fun Long.setLastBit(cond: Boolean): Long {
    return if (cond) this or 1L else this and 1L.inv()
}

/**
 * The safe cast makes a null receiver or any other exception type give false; only a ktor
 * ResponseException with status 409 gives true.
 */
internal fun Throwable?.isHTTPConflictError(): Boolean {
    return (this as? ResponseException)?.response?.status == HttpStatusCode.Conflict
}

/**
 * Same test for 404; resolveRoutedEnvironment uses it to turn a missing route into null.
 */
internal fun Throwable?.isNotFoundException(): Boolean {
    return (this as? ResponseException)?.response?.status == HttpStatusCode.NotFound
}

/**
 * Matches on the message text alone: both substrings must appear, and a null throwable or a null
 * message gives false.
 */
internal fun Throwable?.isNSURLCancellationException(): Boolean {
    return this?.message?.let { it.contains("Domain=NSURLErrorDomain") && it.contains("cancelled") } ?: false
}

// Salted SHA-1 of the lowercased client name, as lowercase hex
internal fun getHash(client: String): String {
    // Lowercasing first makes names that differ only in case, such as ABC and abc, hash alike.
    return ("HASH_SALT_PLACEHOLDER" + client.lowercase()).encodeToByteArray().sha1().hexLower
}

/**
 * XpointApi over HTTP with JSON bodies. Session calls go to the session's API host and carry its
 * client key, session id and user agent as headers; the others go to the host they are given (logs
 * to the fallback host of the key's environment) with the user agent set here. A non-2xx answer
 * throws ktor's ResponseException, except in the calls that answer a Boolean, which give false.
 */
class XpointApiImpl : XpointApi {

    /**
     * expectSuccess = true makes each request throw ResponseException on a non-2xx answer unless
     * send turns this off for that request.
     */
    private val client = HttpClient(OkHttp) { expectSuccess = true }

    /**
     * Read as the default userAgent argument of post and send each time they run, so a later
     * setUserAgent affects later calls. While it is null, no User-Agent header is sent.
     */
    private val userAgentRef = AtomicReference<String?>(null)

    override fun setUserAgent(userAgent: String) {
        userAgentRef.value = userAgent
    }

    /**
     * Session calls name no response type; post's reified R is inferred from each declared return
     * type and selects the deserializer.
     */
    override suspend fun checkStatus(session: Session, request: CommonRequest): CheckStatus =
        post(session, "/api/v1/check", request)

    override suspend fun initForce(session: Session, request: CommonRequest): ForceCheckInitResponse =
        post(session, "/api/v1/check/force", request)

    override suspend fun forceResult(session: Session, request: ForceCheckStatusRequest): ForceCheckStatusResponse =
        post(session, "/api/v1/check/force/result", request)

    override suspend fun locationCheck(session: Session, request: LocationCheckRequest): CheckStatus =
        post(session, "/api/v2/check", request)

    override suspend fun gps(session: Session, items: Items<GpsItem>): ApiResponse = post(session, "/api/v1/data/gps", items)

    override suspend fun wifi(session: Session, items: BatchedItems<WiFiItem>): ApiResponse = post(session, "/api/v1/data/wifi", items)

    override suspend fun cells(session: Session, items: BatchedItems<CellItem>): ApiResponse = post(session, "/api/v1/data/cells", items)

    override suspend fun pcapp(session: Session, items: BatchedItems<PcAppItem>): ApiResponse = post(session, "/api/v1/data/pcapps", items)

    override suspend fun app(session: Session, items: BatchedItems<AppItem>): ApiResponse = post(session, "/api/v1/data/apps", items)

    override suspend fun deviceinfo(session: Session, items: Items<DeviceItem>): ApiResponse = post(session, "/api/v1/data/deviceinfo", items)

    override suspend fun pingapi(request: PingRequest, clientKey: String, maxAttempts: Int?, apiHost: String, jaId: String?): PingResponse {
        // Network failures are retried up to maxAttempts times in all; an HTTP error answer is not.
        var attempt = 1
        while (true) {
            try {
                // ktor's parameter skips null values, so a null jaId leaves no jaId in the query;
                // the same holds for the log parameters.
                return post(apiHost, "/api/v1/ping", request, clientKey, params = mapOf("jaId" to jaId))
            } catch (e: IOException) {
                // The post-increment compares the attempt just made. With maxAttempts 3, failures
                // on attempts 1 and 2 loop and the third failure is rethrown; null, 0 or a
                // negative value allow one attempt.
                if (attempt++ >= (maxAttempts ?: 1)) throw e
            }
        }
    }

    override suspend fun metrics(session: Session, request: MetricRequest): ApiResponse = post(session, "/api/v1/metrics", request)

    // The log calls answer false instead of throwing: the log submitter's loop catches nothing.
    override suspend fun shouldSendLogs(clientKey: String, deviceID: String, clientBrand: String?, userID: String?, platform: String?): Boolean =
        runCatching {
            val response = send(HttpMethod.Get, logHost(clientKey), "/api/v1/logs/wanted", logKey(clientKey),
                params = logParams(deviceID, clientBrand, userID, platform), expectSuccess = false)
            // With expectSuccess off, the status is checked here. The body must then decode as the
            // JSON boolean true, and any exception thrown on the way becomes false.
            response.status.isSuccess() && Json.decodeFromString<Boolean>(response.bodyAsText())
        }.getOrDefault(false)

    override suspend fun sendLogs(logs: ByteArray, clientKey: String, deviceID: String, clientBrand: String?, userID: String?, platform: String?): Boolean {
        // When gzip gives null, the call answers false without sending anything.
        val body = logs.gzip() ?: return false
        return runCatching {
            send(HttpMethod.Post, logHost(clientKey), "/api/v1/logs", logKey(clientKey),
                params = logParams(deviceID, clientBrand, userID, platform),
                body = ByteArrayContent(body, ContentType.Application.GZip), expectSuccess = false).status.isSuccess()
        }.getOrDefault(false)
    }

    /**
     * Unlike the log calls, this is not wrapped in runCatching: a non-2xx status gives false, but
     * network and other exceptions reach the caller.
     */
    override suspend fun sendAuxMetrics(session: Session, request: AuxMetricsRequest): Boolean =
        send(HttpMethod.Post, session.apiHost, "/api/v1/metrics/aux", session.clientKey, session.id,
            body = jsonBody(request), expectSuccess = false, userAgent = session.userAgent()).status.isSuccess()

    /**
     * The client key header comes from the request itself, and the user agent is the one set
     * through setUserAgent.
     */
    override suspend fun signLogs(request: SignLogsRequest, apiHost: String): SignLogsResponse =
        post(apiHost, "/api/v1/logs/sign", request, request.clientKey)

    override suspend fun resolveRoutedEnvironment(clientKey: String, routingServiceUrl: String): String? =
        try {
            // The client key goes both in the header and in the query. An empty or blank body maps
            // to null, and among HTTP errors only 404 becomes null; the rest are rethrown.
            send(HttpMethod.Get, routingServiceUrl, "/api/v1/routing", clientKey, params = mapOf("clientKey" to clientKey))
                .bodyAsText().ifBlank { null }
        } catch (e: ResponseException) {
            if (e.isNotFoundException()) null else throw e
        }

    override suspend fun gameTypes(clientKey: String, request: GameTypesRequest, apiHost: String): GameTypesResponse =
        post(apiHost, "/api/v1/game-types", request, clientKey)

    override suspend fun jurisdictionArea(clientKey: String, request: JurisdictionAreaRequest, apiHost: String): JurisdictionAreaResponse =
        post(apiHost, "/api/v1/jurisdiction-areas/suitable", request, clientKey)

    override suspend fun jurisdictionAreaDictionary(clientKey: String, request: JurisdictionAreaDictionaryRequest, apiHost: String): JurisdictionAreaDictionaryResponse =
        post(apiHost, "/api/v1/jurisdiction-areas", request, clientKey)

    override suspend fun submitMissingResult(clientKey: String, request: ClientSideDenyRequest, apiHost: String): ApiResponse =
        post(apiHost, "/api/v1/missing-results", request, clientKey)

    /**
     * splitRawKey yields a pair. The defaultHostURL of its second part is the log host, and logKey
     * sends only its first part as the client key header.
     */
    private fun logHost(clientKey: String) = EnvironmentType.splitRawKey(clientKey).second.defaultHostURL

    private fun logKey(clientKey: String) = EnvironmentType.splitRawKey(clientKey).first

    private fun logParams(deviceID: String, clientBrand: String?, userID: String?, platform: String?) =
        mapOf("deviceId" to deviceID, "clientBrand" to clientBrand, "userId" to userID, "platform" to platform)

    /**
     * Reified so kotlinx.serialization picks the serializer for the static type B; encodeDefaults
     * in json also sends fields that still hold their default values.
     */
    private inline fun <reified B> jsonBody(body: B) = TextContent(json.encodeToString(body), ContentType.Application.Json)

    /**
     * Session calls carry the session's host, client key, id and own user agent, not the one from
     * setUserAgent.
     */
    private suspend inline fun <reified B, reified R> post(session: Session, path: String, body: B): R =
        post(session.apiHost, path, body, session.clientKey, session.id, userAgent = session.userAgent())

    /**
     * Decodes with the shared json config, whose ignoreUnknownKeys lets the server add fields the
     * DTOs lack.
     */
    private suspend inline fun <reified B, reified R> post(
        host: String,
        path: String,
        body: B,
        clientKey: String?,
        sessionId: String? = null,
        params: Map<String, Any?> = emptyMap(),
        userAgent: String? = userAgentRef.value,
    ): R = json.decodeFromString(send(HttpMethod.Post, host, path, clientKey, sessionId, params, jsonBody(body), userAgent = userAgent).bodyAsText())

    private suspend fun send(
        method: HttpMethod,
        host: String,
        path: String,
        clientKey: String?,
        sessionId: String? = null,
        params: Map<String, Any?> = emptyMap(),
        body: OutgoingContent? = null,
        expectSuccess: Boolean = true,
        userAgent: String? = userAgentRef.value,
    ): HttpResponse = client.request(DomainService.replaceHost(host.trimEnd('/')) + path) {
        this.method = method
        // Overrides the client-wide setting; false lets shouldSendLogs, sendLogs and
        // sendAuxMetrics read the status instead of catching an exception.
        this.expectSuccess = expectSuccess
        // A null user agent, client key or session id leaves its header out rather than sending an
        // empty one.
        userAgent?.let { header(HttpHeaders.UserAgent, it) }
        clientKey?.let { header(CLIENT_KEY_HEADER, it) }
        sessionId?.let { header(SESSION_ID_HEADER, it) }
        params.forEach { (name, value) -> parameter(name, value) }
        body?.let { setBody(it) }
    }

    private companion object {
        const val CLIENT_KEY_HEADER = "X-Client-Key"
        const val SESSION_ID_HEADER = "X-Session-Id"

        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }
}
