/*
 * Resolves a client config for each pair of client key and routing URL by calling the routing API,
 * caches the parsed config together with how long the request took for 30 seconds, and falls back
 * to an empty config for the environment's default host. getClientConfig is the entry point: it
 * goes through the cache into load, which turns failures into NO_CONFIG instead of throwing. Only
 * when that sentinel comes back does defaultConfig run, and it pings the default host first.
 * isClientKeyValid wraps getClientConfig and reports the outcome to the shared State.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import tech.solnovia.CasMap
import tech.solnovia.getOrPutExpiring
import tech.solnovia.dto.MetricType

internal class ClientConfigServiceImpl(
    private val state: State,
    private val xpointApi: XpointApi,
    private val apiInteractionContext: CoroutineContext,
    private val pinger: Pinger,
    private val currentTimeMillis: () -> Long
) : ClientConfigService() {

    /**
     * Keyed by client key and routing URL, so the same key routed through different URLs is cached
     * separately; the value holds the config with its load duration, plus a Long filled in by
     * getOrPutExpiring.
     */
    val cache = CasMap.forCache<Pair<String, String>, Pair<Pair<ClientConfig, Duration>, Long>>()

    private companion object : KLogging() {
        val ROUTING_CACHE_TIME = 30.seconds
    }

    // Fallback config for the environment's default host, used only if that host answers a ping
    private suspend fun defaultConfig(clientKey: String, environmentType: EnvironmentType): ClientConfig? {
        // The lambda pings again on every call, and it serves both as the initial check below and
        // as the config's ping function, which ignores the key and URL it is given.
        val serverResponseCheck = suspend {
            kotlin.runCatching {
                pinger.performPing(
                    null,
                    clientKey,
                    apiHost = environmentType.defaultHostURL
                )
            }.isSuccess
        }

        val emptyConfig = ClientConfig.empty(
            clientKey = clientKey,
            host = environmentType.defaultHostPrefix,
            environmentType = environmentType,
            pingFunction = { _, _ -> serverResponseCheck() },
            currentTimeMillis = currentTimeMillis
        )

        // A null here makes getClientConfig throw, so a dead default host fails the lookup.
        return if (serverResponseCheck()) emptyConfig else null
    }

    override suspend fun getClientConfig(
        clientKey: String,
        routingServiceUrl: String,
        environmentType: EnvironmentType,
        metricCollector: MetricCollector?
    ): ClientConfig {
        val (clientConfig, routingRequestTime) = cache.getOrPutExpiring(
            clientKey to routingServiceUrl,
            ROUTING_CACHE_TIME,
            currentTimeMillis
        ) {
            load(clientKey, routingServiceUrl, environmentType)
        }

        // Runs on cache hits too, reporting the duration stored with the cached entry rather than
        // zero.
        metricCollector?.addMeasurement(MetricType.ROUTE_SEND_TIME, routingRequestTime.inWholeMilliseconds)
        if (clientConfig != ClientConfig.NO_CONFIG) return clientConfig
        return defaultConfig(clientKey, environmentType) ?: throw XpointSdkException("Failed to retrieve config for $clientKey")
    }

    private suspend fun load(clientKey: String, routingServiceUrl: String, environmentType: EnvironmentType): Pair<ClientConfig, Duration> {
        val startTime = TimeSource.Monotonic.markNow()

        val clientConfig = kotlin.runCatching {
            // Only the network call moves to apiInteractionContext. The inner runCatching maps API
            // errors to null and so to NO_CONFIG, while the outer one does the same for parse
            // errors.
            val routedEnvironment = withContext(apiInteractionContext) {
                kotlin.runCatching {
                    xpointApi.resolveRoutedEnvironment(
                        clientKey,
                        routingServiceUrl
                    )
                }.getOrNull()
            } ?: return@runCatching ClientConfig.NO_CONFIG

            ClientConfig.parse(
                clientKey = clientKey,
                json = routedEnvironment,
                pingFunction = { resolvedClientKey, resolvedServerURL ->
                    runCatching {
                        pinger.performPing(
                            null,
                            resolvedClientKey,
                            apiHost = resolvedServerURL
                        )
                    }.isSuccess
                },
                currentTimeMillis = currentTimeMillis,
                environmentType = environmentType
            )
        }.getOrDefault(ClientConfig.NO_CONFIG)

        // The measured time covers the API call and parsing, and it also covers paths that end in
        // NO_CONFIG.
        return clientConfig to startTime.elapsedNow()
    }

    override suspend fun isClientKeyValid(
        clientKey: String,
        routingServiceUrl: String,
        environmentType: EnvironmentType,
        ignoreCache: Boolean
    ): Boolean {
        return try {
            // The config itself is discarded; success means only that some config, routed or
            // default, was obtained. ignoreCache drops the cached routing result first.
            if (ignoreCache) cache.remove(clientKey to routingServiceUrl)
            getClientConfig(clientKey, routingServiceUrl, environmentType)
            state.finishConnecting()
            true
        } catch (e: Throwable) {
            state.failConnecting()
            false
        }
    }
}
