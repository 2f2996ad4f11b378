/*
 * Stand-in for the Xpoint API and routing servers (test side; the real ones cannot be had): one small HTTP
 * server on 127.0.0.1 answering every endpoint XpointApiImpl calls. Each answer is computed from the request
 * and the settings below: a check is ALLOWED when the newest GPS point the session sent lies inside its
 * jurisdiction area's lat/lon box, else DENIED with the area-related error 4001. The jwt it hands out is
 * built from the request and is not signed.
 */
package tech.solnovia.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import tech.solnovia.dto.ApiResponse
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.CheckStatus
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.ClientSideDenyRequest
import tech.solnovia.dto.CommonRequest
import tech.solnovia.dto.DebugInfo
import tech.solnovia.dto.ForceCheckInitResponse
import tech.solnovia.dto.ForceCheckStatus
import tech.solnovia.dto.ForceCheckStatusRequest
import tech.solnovia.dto.ForceCheckStatusResponse
import tech.solnovia.dto.GameTypesRequest
import tech.solnovia.dto.GameTypesResponse
import tech.solnovia.dto.GpsItem
import tech.solnovia.dto.JurisdictionArea
import tech.solnovia.dto.JurisdictionAreaDictionaryRequest
import tech.solnovia.dto.JurisdictionAreaDictionaryResponse
import tech.solnovia.dto.JurisdictionAreaRequest
import tech.solnovia.dto.JurisdictionAreaResponse
import tech.solnovia.dto.LocationCheckRequest
import tech.solnovia.dto.PingRequest
import tech.solnovia.dto.PingResponse
import tech.solnovia.dto.SignLogsRequest
import tech.solnovia.dto.SignLogsResponse
import tech.solnovia.sdk.CheckResponseError
import tech.solnovia.sdk.CheckResponseStatus
import tech.solnovia.sdk.GameType

/** What the stand-in knows; the run driver decodes it from the calls file's "backend" object. */
@Serializable
data class BackendSettings(
    /** 0 takes any free port. */
    val port: Int = 0,
    val clients: List<ClientSettings> = listOf(ClientSettings()),
    val areas: List<AreaSettings> = listOf(AreaSettings()),
    val logsWanted: Boolean = true,
    /** How many of the next log uploads are refused (503). */
    val failLogUploads: Int = 0,
    /** How many force-check polls answer IN_PROGRESS before the job is COMPLETED. */
    val forcePollsInProgress: Int = 1,
    /** Seconds until the next check, for ALLOWED and for DENIED answers. */
    val nextCheckInterval: Int = 300,
    val deniedNextCheckInterval: Int = 60,
    /** Degrees around an area's box within which the area is still offered as a candidate. */
    val candidateMargin: Double = 0.5,
)

@Serializable
data class ClientSettings(
    val key: String = "demo",
    /** Brand -> ids of the areas it serves; a brand not named here serves every area. */
    val brands: Map<String, List<String>> = emptyMap(),
    /** Extra routing config features, e.g. {"check-api-v2": "true"}. */
    val features: JsonObject = JsonObject(emptyMap()),
)

@Serializable
data class AreaSettings(
    val id: String = "NJ",
    val name: String = "New Jersey",
    val minLat: Double = 38.9,
    val maxLat: Double = 41.4,
    val minLon: Double = -75.6,
    val maxLon: Double = -73.9,
    val gameTypes: List<GameType> = listOf(GameType("sports", "Sports")),
) {
    /** GPS items carry micro-degrees. */
    fun contains(gps: GpsItem, margin: Double = 0.0) =
        gps.latitude / 1e6 in (minLat - margin)..(maxLat + margin) && gps.longitude / 1e6 in (minLon - margin)..(maxLon + margin)

    fun toDto() = JurisdictionArea(id, name)
}

class Backend(private val settings: BackendSettings) {
    private class HttpError(val code: Int, message: String) : Exception(message)

    private class SessionData {
        val gps = CopyOnWriteArrayList<GpsItem>()
        @Volatile var lastAllowed: Boolean? = null
    }

    private class ForceJob(val clientKey: String, val info: ClientInfo, val polls: AtomicInteger = AtomicInteger())

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val debugInfo = DebugInfo(VERSION)
    private val sessions = ConcurrentHashMap<String, SessionData>()
    private val jobs = ConcurrentHashMap<String, ForceJob>()
    private val rows = ConcurrentHashMap<String, CopyOnWriteArrayList<JsonElement>>()
    private val missing = ConcurrentHashMap<String, ClientSideDenyRequest>()
    private val failUploads = AtomicInteger(settings.failLogUploads)
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Each request as "METHOD path", in arrival order. */
    val requests = CopyOnWriteArrayList<String>()
    /** Every accepted log upload, unzipped. */
    val receivedLogs = CopyOnWriteArrayList<ByteArray>()
    val metrics = CopyOnWriteArrayList<JsonElement>()
    val auxMetrics = CopyOnWriteArrayList<JsonElement>()
    @Volatile var logsWanted = settings.logsWanted
    /** The User-Agent header of the latest request. */
    @Volatile var lastUserAgent: String? = null
        private set
    lateinit var baseUrl: String
        private set

    /** Stored data rows of one kind: gps, wifi, cells, pcapps, apps or deviceinfo. */
    fun rows(kind: String): List<JsonElement> = rows[kind].orEmpty()

    /** Missing (client-side deny) results, by request id. */
    fun missingResults(): Map<String, ClientSideDenyRequest> = missing.toMap()

    fun failNextLogUpload() {
        failUploads.incrementAndGet()
    }

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), settings.port), 0)
        executor = Executors.newCachedThreadPool().also { s.executor = it }
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        baseUrl = "http://localhost:${s.address.port}"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            200 to route(exchange)
        } catch (e: HttpError) {
            e.code to json.encodeToString(ApiResponse(DebugInfo(VERSION, e.message)))
        } catch (e: Exception) {
            400 to json.encodeToString(ApiResponse(DebugInfo(VERSION, e.toString())))
        }
        val bytes = body.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): String {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val raw = exchange.requestBody.readBytes()
        val text = raw.decodeToString()
        val key = exchange.requestHeaders.getFirst("X-Client-Key")
        val sessionId = exchange.requestHeaders.getFirst("X-Session-Id")
        requests += "${exchange.requestMethod} $path"
        lastUserAgent = exchange.requestHeaders.getFirst("User-Agent")
        return when (path) {
            "/api/v1/routing" -> routing(query["clientKey"])
            "/api/v1/logs/wanted" -> logsWanted.toString()
            "/api/v1/logs" -> uploadLogs(raw, exchange.requestHeaders.getFirst("Content-Type"))
            else -> api(path, client(key), sessionId, text, query)
        }
    }

    private fun client(key: String?) = settings.clients.find { it.key == key } ?: throw HttpError(403, "Unknown client key $key")

    private fun routing(clientKey: String?): String {
        val client = settings.clients.find { it.key == clientKey } ?: throw HttpError(404, "No config for $clientKey")
        return buildJsonObject {
            putJsonObject("application") { put("base-entry", baseUrl) }
            putJsonObject("features") {
                putJsonArray("stand") { add(baseUrl) }
                putJsonArray("ja-stand") { add(baseUrl) }
                client.features.forEach { (name, value) -> put(name, value) }
            }
        }.toString()
    }

    private fun uploadLogs(raw: ByteArray, contentType: String?): String {
        if (failUploads.getAndUpdate { if (it > 0) it - 1 else 0 } > 0) throw HttpError(503, "Log upload refused")
        receivedLogs += if (contentType?.startsWith("application/gzip") == true) GZIPInputStream(raw.inputStream()).readBytes() else raw
        return json.encodeToString(ApiResponse(debugInfo))
    }

    private fun api(path: String, client: ClientSettings, sessionId: String?, text: String, query: Map<String, String>): String =
        when (path) {
            "/api/v1/ping" -> json.encodeToString(ping(client, json.decodeFromString<PingRequest>(text).clientInfo, query["jaId"]))
            "/api/v1/check" -> json.encodeToString(check(client, json.decodeFromString<CommonRequest>(text).clientInfo))
            "/api/v1/check/force" -> {
                val jobId = UUID.randomUUID().toString()
                jobs[jobId] = ForceJob(client.key, json.decodeFromString<CommonRequest>(text).clientInfo)
                json.encodeToString(ForceCheckInitResponse(jobId, debugInfo))
            }
            "/api/v1/check/force/result" -> json.encodeToString(forceResult(json.decodeFromString<ForceCheckStatusRequest>(text)))
            "/api/v2/check" -> json.encodeToString(locationCheck(client, json.decodeFromString<LocationCheckRequest>(text)))
            "/api/v1/metrics" -> store(metrics, text)
            "/api/v1/metrics/aux" -> store(auxMetrics, text)
            "/api/v1/logs/sign" -> {
                val request = json.decodeFromString<SignLogsRequest>(text)
                val url = "$baseUrl/api/v1/logs?deviceId=${URLEncoder.encode(request.deviceId, "UTF-8")}" +
                        "&file=${URLEncoder.encode(request.fileName, "UTF-8")}"
                json.encodeToString(SignLogsResponse(url, debugInfo))
            }
            "/api/v1/jurisdiction-areas/suitable" -> json.encodeToString(suitableAreas(client, json.decodeFromString(text)))
            "/api/v1/jurisdiction-areas" -> {
                val request = json.decodeFromString<JurisdictionAreaDictionaryRequest>(text)
                json.encodeToString(JurisdictionAreaDictionaryResponse(areasFor(client, request.clientBrand).map { it.toDto() }, debugInfo))
            }
            "/api/v1/game-types" -> {
                val request = json.decodeFromString<GameTypesRequest>(text)
                val types = areasFor(client, request.clientInfo.clientBrand)
                    .filter { request.jurisdictionAreaId == null || it.id == request.jurisdictionAreaId }
                    .flatMap { it.gameTypes }.distinct()
                json.encodeToString(GameTypesResponse(types, debugInfo))
            }
            "/api/v1/missing-results" -> {
                val request = json.decodeFromString<ClientSideDenyRequest>(text)
                if (missing.putIfAbsent(request.clientInfo.requestId, request) != null) {
                    throw HttpError(409, "Result ${request.clientInfo.requestId} already stored")
                }
                json.encodeToString(ApiResponse(debugInfo))
            }
            else -> if (path.startsWith("/api/v1/data/")) storeRows(path.removePrefix("/api/v1/data/"), sessionId, text)
                else throw HttpError(404, "No endpoint $path")
        }

    private fun store(list: MutableList<JsonElement>, text: String): String {
        list += json.parseToJsonElement(text)
        return json.encodeToString(ApiResponse(debugInfo))
    }

    /** Keeps the rows of an upload; GPS rows (and the gpsRows of a batch) also go to the session's points. */
    private fun storeRows(kind: String, sessionId: String?, text: String): String {
        if (kind !in DATA_KINDS) throw HttpError(404, "No data kind $kind")
        val body = json.parseToJsonElement(text).jsonObject
        val received = body["rows"]?.jsonArray.orEmpty()
        rows.getOrPut(kind) { CopyOnWriteArrayList() }.addAll(received)
        val points = (if (kind == "gps") received else emptyList()) + (body["gpsRows"] as? JsonArray).orEmpty()
        if (sessionId != null) session(sessionId).gps.addAll(points.map { json.decodeFromJsonElement(GpsItem.serializer(), it) })
        return json.encodeToString(ApiResponse(debugInfo))
    }

    private fun session(id: String) = sessions.getOrPut(id) { SessionData() }

    /** Areas the brand serves; no brand, or one the client does not name, means all areas. */
    private fun areasFor(client: ClientSettings, brand: String?): List<AreaSettings> {
        val ids = brand?.let { client.brands[it] } ?: return settings.areas
        return settings.areas.filter { it.id in ids }
    }

    /** The area asked for, or without one the area holding the point, and whether the point lies inside it. */
    private fun locate(client: ClientSettings, brand: String?, areaId: String?, gps: GpsItem?): Pair<AreaSettings?, Boolean> {
        val areas = areasFor(client, brand)
        val area = if (areaId != null) areas.find { it.id == areaId } else gps?.let { g -> areas.find { it.contains(g) } }
        return area to (gps != null && area != null && area.contains(gps))
    }

    private fun verdict(client: ClientSettings, sessionId: String, requestId: String, userId: String, brand: String?, areaId: String?): CheckStatus {
        val data = session(sessionId)
        val gps = data.gps.maxByOrNull { it.timestamp }
        val (area, allowed) = locate(client, brand, areaId, gps)
        data.lastAllowed = allowed
        val error = when {
            allowed -> null
            gps == null -> CheckResponseError(4001, "No location was received for this session", "No location")
            else -> CheckResponseError(4001, "Your location is outside the jurisdiction area ${area?.name ?: areaId ?: ""}".trim(), "Outside of area")
        }
        val status = if (allowed) CheckResponseStatus.ALLOWED else CheckResponseStatus.DENIED
        val interval = if (allowed) settings.nextCheckInterval else settings.deniedNextCheckInterval
        val now = System.currentTimeMillis() / 1000
        val payload = buildJsonObject {
            put("sub", userId); put("sid", sessionId); put("rid", requestId); put("cid", client.key); put("brand", brand)
            put("area", area?.id); put("status", status.name); put("lat", gps?.latitude?.div(1e6)); put("lon", gps?.longitude?.div(1e6))
            put("iat", now); put("exp", now + interval)
        }
        return CheckStatus(
            errors = error?.let { listOf(it) },
            requestId = requestId,
            status = status,
            nextCheckInterval = interval,
            nextCheckType = CheckRequestType.INTERVAL,
            debugInfo = debugInfo,
            jwt = "${b64("""{"alg":"none","typ":"JWT"}""")}.${b64(payload.toString())}.",
            userId = userId,
            clientId = client.key,
            state = area?.name,
            latitude = gps?.latitude?.div(1e6),
            longitude = gps?.longitude?.div(1e6),
        )
    }

    private fun b64(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.encodeToByteArray())

    private fun check(client: ClientSettings, info: ClientInfo) =
        verdict(client, info.sessionId, info.requestId, info.userId, info.clientBrand, info.jurisdictionArea?.id)

    private fun locationCheck(client: ClientSettings, request: LocationCheckRequest): CheckStatus {
        val context = request.checkContext
        val sessionId = context.sessionId ?: context.requestId
        session(sessionId).gps.addAll(request.gpsItems)
        return verdict(client, sessionId, context.requestId, context.userId, context.clientBrandId, context.jurisdictionAreaId)
    }

    private fun forceResult(request: ForceCheckStatusRequest): ForceCheckStatusResponse {
        val job = jobs[request.jobId] ?: throw HttpError(404, "No job ${request.jobId}")
        if (job.polls.incrementAndGet() <= settings.forcePollsInProgress) {
            return ForceCheckStatusResponse(ForceCheckStatus.IN_PROGRESS, debugInfo = debugInfo)
        }
        jobs.remove(request.jobId)
        val data = check(client(job.clientKey), job.info)
        return ForceCheckStatusResponse(
            ForceCheckStatus.COMPLETED, data, data.jwt, data.userId, data.clientId, data.country, data.state,
            data.latitude, data.longitude, debugInfo,
        )
    }

    /** Asks for a FORCE check when the session's newest point has crossed its area's border since the last check. */
    private fun ping(client: ClientSettings, info: ClientInfo, jaId: String?): PingResponse {
        val data = sessions[info.sessionId]
        val last = data?.lastAllowed
        val code = when {
            last == null -> null
            locate(client, info.clientBrand, jaId ?: info.jurisdictionArea?.id, data.gps.maxByOrNull { it.timestamp }).second != last ->
                CheckRequestType.FORCE
            else -> CheckRequestType.INTERVAL
        }
        return PingResponse(System.currentTimeMillis(), code, debugInfo)
    }

    private fun suitableAreas(client: ClientSettings, request: JurisdictionAreaRequest): JurisdictionAreaResponse {
        val gps = request.gpsLocations.maxByOrNull { it.timestamp } ?: return JurisdictionAreaResponse(debugInfo = debugInfo)
        val areas = areasFor(client, request.clientInfo.clientBrand)
        val preferable = areas.find { it.contains(gps) }
        val candidates = areas.filter { it != preferable && it.contains(gps, settings.candidateMargin) }
        return JurisdictionAreaResponse(preferable?.toDto(), candidates.map { it.toDto() }, debugInfo)
    }

    private companion object {
        const val VERSION = "xpoint-backend-stand-in"
        val DATA_KINDS = setOf("gps", "wifi", "cells", "pcapps", "apps", "deviceinfo")
    }
}
