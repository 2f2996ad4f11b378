package tech.solnovia.sdk

/**
 * Values the deprecated XpointSdk.init(credentialProvider) applies; a null client or user id is
 * left unset, while custom data is applied as given.
 */
interface CredentialProvider {
    fun getSafetyNetApiKey(): String?
    fun getClient(): String?
    fun getUserId(): String?
    fun getCustomData(): String?
}
