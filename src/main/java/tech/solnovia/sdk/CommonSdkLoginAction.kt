/*
 * Applies a login to the SDK: it checks the user id, resolves the client key and environment type,
 * and stores each changed value in the SDK's references. A new client key is validated remotely
 * while blocking the calling thread. A rejected key throws ClientNotFoundException before any
 * reference is written. When the client, environment, custom data or user id changed, the state
 * moves to LOGGED_CONNECTING and the implicit session is dropped.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.runBlocking

internal class CommonSdkLoginAction(
    private val userId: String,
    private val client: String?,
    private val sdk: CommonSdk,
    private val customData: String?
) : () -> Unit {
    override fun invoke() {
        fun printDebugMessage(message: String): Unit {
            CommonSdk.logger.d {
                message
            }
        }

        if (userId.isEmpty()) {
            throw RuntimeException("User id should be specified")
        }
        // A non-blank client string is split into a raw key and an environment. Otherwise the key
        // is null and the current environment is reused, so only custom data and user id can
        // change.
        val (rawKey, envType) = when {
            client != null && client.isNotBlank() -> EnvironmentType.splitRawKey(client)
            else -> null to sdk.environmentTypeReference.value
        }
        printDebugMessage(
            message = "-->> login: userId=$userId, client=$rawKey, customData=$customData, environmentType=$envType"
                .takeUnless {
                    EnvironmentType.PROD == envType
                }
                /*
                 * Do not print sensitive information in production environment
                 */ ?: "-->> login"
        )
        var hasChanges = false
        if (!rawKey.isNullOrBlank()) {
            if (sdk.clientReference.value != rawKey) {
                // Any failure of the check, including a thrown exception, is treated as an invalid
                // key.
                val clientValid: Boolean = runCatching {
                    runBlocking {
                        sdk.clientConfigService.isClientKeyValid(
                            rawKey,
                            envType.routingServiceURL,
                            envType
                        )
                    }
                }.getOrDefault(false)
                if (!clientValid) {
                    CommonSdk.logger.e {
                        "The attempt change of client from ${sdk.clientReference.value} to $rawKey resulted ClientNotFoundException"
                            .takeUnless {
                                EnvironmentType.PROD == envType
                            }/*
                             * Do not print sensitive information in production environment
                             */ ?: "The attempt change of client resulted ClientNotFoundException"
                    }
                    throw ClientNotFoundException(rawKey)
                }
                sdk.clientReference.value = rawKey
                sdk.logSubmitter.clientKey = rawKey
                hasChanges = true
            }
        }
        if (envType != sdk.environmentTypeReference.value) {
            sdk.environmentTypeReference.value = envType
            hasChanges = true
        }
        if (customData != sdk.customDataReference.value) {
            sdk.customDataReference.value = customData
            hasChanges = true
        }
        if (userId != sdk.userIdReference.value) {
            sdk.userIdReference.value = userId
            sdk.logSubmitter.userName = userId
            hasChanges = true
        }
        // A login that repeats all current values changes nothing here and keeps the existing
        // session.
        if (hasChanges) {
            sdk.state.update(SdkState.LOGGED_CONNECTING)
            sdk.dropImplicitSession()
        }
    }
}
