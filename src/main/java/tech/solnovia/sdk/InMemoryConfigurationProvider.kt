package tech.solnovia.sdk

/**
 * Configuration given in code; without arguments nothing is applied.
 */
class InMemoryConfigurationProvider(
    private val client: String? = null,
    private val userId: String? = null,
    private val customData: String? = null,
    private val clientBrand: String? = null
) : ConfigurationProvider {
    /**
     * Each value is returned as passed, so an argument left null leaves that setting unset at
     * init.
     */
    override fun getClient(): String? = client
    override fun getUserId(): String? = userId
    override fun getCustomData(): String? = customData
    override fun getClientBrand(): String? = clientBrand
}
