/*
 * Holds a client's feature values, parsed from a JSON document, and picks a reachable API host
 * from them. The companion builds instances. parse reads a "features" object in which each entry
 * becomes an ordered list of primitive values, shuffled or weighted when the entry is given as an
 * object, and it adds a "stand" host from "application.base-entry" or from the environment.
 * Lookups return the first value of a feature, or the value after a given one for failover. The
 * select methods walk a host list in order, ping each candidate and share one cache of results
 * with their times, so a host is pinged again only once its entry is as old as the given timeout.
 */
package tech.solnovia.sdk

import kotlin.random.Random
import kotlin.time.Duration
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import tech.solnovia.CasMap

/**
 * Instances come only from NO_CONFIG, empty and parse, and the injected time source is what cache
 * ages are measured against.
 */
class ClientConfig private constructor(
    private val clientKey: String,
    private val featuresByName: Map<String, Feature>,
    private val pingFunction: suspend (String, String) -> Boolean,
    private val currentTimeMillis: () -> Long,
    private val environment: EnvironmentType,
) {
    /**
     * Keyed by the raw feature entry rather than the built URL, it holds the last ping result and
     * the time that result was stored.
     */
    private val cache = CasMap<String, Pair<Boolean, Long>>()

    private data class Feature(
        val name: String,
        val values: List<JsonPrimitive>,
    )

    companion object {
        /**
         * Config without features whose ping always succeeds
         */
        val NO_CONFIG = ClientConfig(
            clientKey = "",
            featuresByName = emptyMap(),
            pingFunction = { _, _ -> true },
            currentTimeMillis = { 0L },
            environment = EnvironmentType.PROD,
        )

        // The only feature is "stand" with the given host, so the jurisdiction and "ja-stand"
        // lookups return null and their select methods fall back to the "stand" selection.
        fun empty(
            clientKey: String,
            host: String,
            pingFunction: suspend (String, String) -> Boolean,
            currentTimeMillis: () -> Long,
            environmentType: EnvironmentType = EnvironmentType.PROD
        ) = ClientConfig(
            clientKey = clientKey,
            featuresByName = mapOf(
                "stand" to Feature("stand", listOf(JsonPrimitive(host))),
            ),
            pingFunction = pingFunction,
            currentTimeMillis = currentTimeMillis,
            environment = environmentType,
        )

        fun parse(
            clientKey: String,
            json: String,
            pingFunction: suspend (String, String) -> Boolean,
            currentTimeMillis: () -> Long,
            random: Random = Random.Default,
            environmentType: EnvironmentType = EnvironmentType.PROD
        ): ClientConfig {
            // Fails with an exception if the text is not a JSON object, whereas a non-object
            // "application" or "features" value is treated as absent.
            val obj = Json.decodeFromString<JsonObject>(json)
            val baseEntry: String? = ((obj["application"] as? JsonObject)?.get("base-entry") as? JsonPrimitive)?.content
            val returnedFeatures = obj["features"] as? JsonObject
            val features = if(returnedFeatures != null) {
                buildMap {
                    putAll(
                        returnedFeatures
                            .mapNotNull { (name, value) -> parseFeature(name, value, random) }
                            .groupBy { it.name }
                            .mapValues { (_, features) -> features.first() }
                    )
                    // A "stand" feature from the features object takes precedence over the base
                    // entry.
                    if (baseEntry != null && !containsKey("stand"))
                        put("stand", Feature("stand", listOf(JsonPrimitive(baseEntry))))
                }
            } else {
                // Without a features object, the config has only "stand", taken from the base
                // entry or else from the environment's host prefix.
                val defaultApiHost = baseEntry ?: environmentType.defaultHostPrefix
                mapOf("stand" to Feature("stand", listOf(JsonPrimitive(defaultApiHost))))

            }

            return ClientConfig(
                clientKey = clientKey,
                featuresByName = features,
                pingFunction = pingFunction,
                currentTimeMillis = currentTimeMillis,
                environment = environmentType
            )
        }

        // Returns null for any shape it cannot use, and mapNotNull in parse drops such features.
        // For example, {"i":["a","b"],"p":[1,3]} yields a weighted order, while [1,{"x":2}] is
        // dropped because not every item is a primitive.
        private fun parseFeature(
            name: String,
            value: JsonElement,
            random: Random,
        ): Feature? =
            when (value) {
                is JsonPrimitive -> Feature(name, listOf(value))
                is JsonArray -> {
                    if (value.all { it is JsonPrimitive }) {
                        Feature(name, value.map { it as JsonPrimitive })
                    } else {
                        null
                    }
                }
                is JsonObject -> {
                    val values = value["i"] as? JsonArray
                    if (values == null || !values.all { it is JsonPrimitive }) {
                        null
                    } else {
                        // Weights are used only when every item parses as a number, so a single
                        // null or non-numeric item discards them all.
                        val probabilities = (value["p"] as? JsonArray)
                            ?.let {
                                if (it.all { weight -> (weight as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull() != null })
                                    it.map { weight -> (weight as JsonPrimitive).content.toDouble() }.toDoubleArray()
                                else null
                            }
                        // Missing, unparsable or wrongly sized weights fall back to a uniform
                        // shuffle driven by the given Random.
                        val reordered =
                            if (probabilities == null || probabilities.size != values.size) {
                                values.shuffled(random = random)
                            } else {
                                asReorderedArray(values, probabilities, random)
                            }
                        Feature(name, reordered.map { it.jsonPrimitive })
                    }

                }
                else -> null
            }

        // Picks values one by one, each with the weight given in probabilities, without repetition
        private fun asReorderedArray(values: JsonArray, probabilities: DoubleArray, random: Random): List<JsonElement> {
            // Holds the normalised share still unpicked; it starts as the raw sum so that the
            // first pass turns the weights into probabilities.
            var maxSum = probabilities.sum()
            val normalized = probabilities.copyOf()
            val size = values.size
            val indexes = IntArray(size) { it }
            // Each pass picks one index by weight, then zeroes it and sets maxSum to the normalised
            // share left, so the next pass renormalises over the unpicked entries only. Example:
            // weights 1,3 sum to 4; with a draw of 0.5 the cumulative values are 0.25, then 1.0, so
            // index 1 is picked first.
            repeat(size) {
                // Transform to probabilities
                repeat(normalized.size) {
                    normalized[it] /= maxSum
                }
                // One uniform draw in [0, 1) per pass, compared with the running total below.
                val value = random.nextDouble()
                var current = 0.0
                var index = 0
                for (i in values.indices) {
                    // Entries at zero, whether already picked or given a weight of zero, add
                    // nothing and are never recorded as index.
                    if (normalized[i] != 0.0) {
                        current += normalized[i]
                        index = i

                    }
                    // If rounding leaves the total just below the draw, the loop ends on the last
                    // non-zero entry, which is then picked.
                    if (current >= value) break
                }
                indexes[it] = index
                // Continuing the example, after index 1 (0.75) is picked, maxSum is 0.25, so the
                // next pass divides 0.25 by 0.25 and index 0 is picked with probability 1.
                maxSum = 1.0 - normalized[index]
                normalized[index] = 0.0
            }
            // indexes holds the pick order, so the result lists the values from first picked to
            // last.
            return List(size) { values[indexes[it]] }
        }
    }

    fun getApiHost(): String {
        // NO_CONFIG, or a parsed "features" object with neither "stand" nor a base entry, has no
        // "stand": the environment's default host is used then.
        return getFeature("stand") ?: environment.defaultHostPrefix
    }

    fun getApiHost(prev: String): String? {
        return getNextFeatureItem("stand", prev)
    }

    fun getApiHostFor(jaId: String): String? {
        return getFeature("stand-$jaId")
    }

    fun getApiHostFor(jaId: String, prev: String): String? {
        return getNextFeatureItem("stand-$jaId", prev)
    }

    fun getJurisdictionAreaSelectionApiHost(): String? {
        return getFeature("ja-stand")
    }

    fun getJurisdictionAreaSelectionApiHost(prev: String): String? {
        return getNextFeatureItem("ja-stand", prev)
    }

    /**
     * Finds prev by exact string match and returns null when the feature is absent, prev is not in
     * it, or prev is its last value.
     */
    private fun getNextFeatureItem(featureName: String, prev: String): String? {
        val featureList = getFeatureList(featureName) ?: return null
        val index = featureList.indexOf(prev)
        return if (index != -1 && index + 1 < featureList.size) {
            featureList[index + 1]
        } else null
    }

    /**
     * Returns the first value's content, or null when the feature is absent or its first value is
     * a JSON null.
     */
    fun getFeature(name: String): String? {
        return featuresByName[name]
            ?.takeIf { it.values[0] != JsonNull }
            ?.let { it.values[0].content }
    }

    /**
     * Unlike getFeature, this does not filter out JSON null values.
     */
    fun getFeatureList(name: String): List<String>? {
        return featuresByName[name]?.values?.map { it.content }
    }

    fun getIntFeature(name: String): Int? = getFeature(name)?.toIntOrNull()

    fun getLongFeature(name: String): Long? = getFeature(name)?.toLongOrNull()

    fun getDoubleFeature(name: String): Double? = getFeature(name)?.toDoubleOrNull()

    /**
     * Only the exact texts "true" and "false" parse; anything else gives null.
     */
    fun getBooleanFeature(name: String): Boolean? = getFeature(name)?.toBooleanStrictOrNull()

    suspend fun selectApiForJASelection(validationTimeout: Duration): String {
        val featureList = getFeatureList("ja-stand")
        return selectWorkingHost(featureList, validationTimeout) ?: selectApi(validationTimeout)
    }

    /**
     * A null jaId is written into the key as "stand-null". When no jurisdiction host answers, this
     * falls back to the "stand" selection.
     */
    suspend fun selectApiForJA(jaId: String?, validationTimeout: Duration): String {
        val featureList = getFeatureList("stand-$jaId")
        return selectWorkingHost(featureList, validationTimeout) ?: selectApi(validationTimeout)
    }

    private suspend fun selectApi(validationTimeout: Duration): String {
        val featureList = getFeatureList("stand")
        // When no "stand" host is configured or answers, the environment's default URL is
        // returned without being pinged.
        return selectWorkingHost(featureList, validationTimeout) ?: environment.defaultHostURL
    }

    /**
     * Tries hosts in list order and returns the URL of the first one reported working, or null
     * when the list is null or none works.
     */
    private suspend fun selectWorkingHost(featureList: List<String>?, validationTimeout: Duration): String? {
        if (featureList == null) return null

        for (entry in featureList) {
            val cachedResult = cache[entry]
            val url = if (entry.startsWith("http://")) entry else "https://$entry.api-backend.example"
            // A cached result is reused while it is younger than the timeout, so a cached failure
            // skips the host without pinging. For example, with a timeout of 5000 ms and an entry
            // stored at 1000, the result is reused at 5999 and the host is pinged again at 6000.
            val works = if (cachedResult == null || (currentTimeMillis() - cachedResult.second >= validationTimeout.inWholeMilliseconds)) {
                val validationResult = pingFunction(clientKey, url)
                // The time is read after the ping returns, so the age counts from when the result
                // came back.
                cache[entry] = validationResult to currentTimeMillis()
                validationResult
            } else {
                cachedResult.first
            }
            if (works) {
                return url
            }
        }
        return null
    }
}
