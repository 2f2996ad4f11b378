/*
 * A data class whose equality covers the client key, user, session, brand, environment and area.
 */
package tech.solnovia.sdk

data class SessionKey(
    val clientKey: String,
    val userId: String,
    val sessionId: String?,
    val clientBrand: String?,
    val environmentType: EnvironmentType,
    val jurisdictionArea: XpointSdkApi.JurisdictionArea? = null
)
