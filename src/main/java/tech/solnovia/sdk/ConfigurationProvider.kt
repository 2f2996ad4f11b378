package tech.solnovia.sdk

/**
 * Values XpointSdk.init applies before start; a null value is left unset.
 */
interface ConfigurationProvider {
    /**
     * Each getter is independent, so a provider may supply any subset of these values.
     */
    fun getClient(): String?
    fun getUserId(): String?
    fun getCustomData(): String?
    fun getClientBrand(): String?
}
