/*
 * Links client keys to deployment environments by key prefix, and derives each environment's
 * backend host names from that prefix.
 */
package tech.solnovia.sdk

import kotlinx.serialization.Serializable

@Serializable
data class EnvironmentType(val prefix: String) {
    companion object {
        val DEV = EnvironmentType("dev_")
        val QA = EnvironmentType("qa_")
        val CI = EnvironmentType("ci_")
        val PROD = EnvironmentType("")

        private val values = listOf(DEV, QA, CI)

        /**
         * Prefix matching ignores case, but the returned key keeps its original case: "QA_abc"
         * gives ("abc", QA). A key with no listed prefix is returned whole with PROD.
         */
        fun splitRawKey(rawClientKey: String): Pair<String, EnvironmentType> {
            val lowercase = rawClientKey.lowercase()
            for (type in values) {
                if (type.prefix.isNotEmpty() && lowercase.startsWith(type.prefix)) {
                    return Pair(rawClientKey.substring(type.prefix.length), type)
                }
            }
            return Pair(rawClientKey, PROD)
        }
    }

    /**
     * Turns "qa_" into "qa-", so QA hosts start with "qa-". PROD's empty prefix gives bare host
     * names.
     */
    private val environmentPrefix = prefix.replace("_", "-")
    val defaultHostPrefix = environmentPrefix + "fallback"
    val defaultHostURL get() = getAndroidSystemProperty("debug.xpoint.backend") ?: "https://$environmentPrefix" + "fallback.sdkvendor.example"
    val routingServiceURL get() = getAndroidSystemProperty("debug.xpoint.backend") ?: "https://$environmentPrefix" + "routing.sdkvendor.example"

    fun composeRawKey(clientKey: String) = prefix + clientKey
}
