/*
 * Declares how a client's configuration is fetched and its key checked, and leaves both to
 * subclasses.
 */
package tech.solnovia.sdk

abstract class ClientConfigService {
    abstract suspend fun getClientConfig(
        clientKey: String,
        routingServiceUrl: String,
        environmentType: EnvironmentType = EnvironmentType.PROD,
        metricCollector: MetricCollector? = null,
    ): ClientConfig

    /**
     * Unlike getClientConfig, this takes an ignoreCache flag, false by default, and no metric
     * collector.
     */
    abstract suspend fun isClientKeyValid(
        clientKey: String,
        routingServiceUrl: String,
        environmentType: EnvironmentType = EnvironmentType.PROD,
        ignoreCache: Boolean = false,
    ): Boolean
}
