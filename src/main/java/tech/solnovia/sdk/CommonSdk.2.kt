package tech.solnovia.sdk

import tech.solnovia.dto.JurisdictionArea

internal fun JurisdictionArea.toApiArea() = XpointSdkApi.JurisdictionArea(id, name)

/**
 * Null values are skipped, so keyOf("a", null, "b") gives "a/b"; no arguments give an empty key.
 */
fun <T : Any> keyOf(vararg values: T?) = values.filterNotNull().joinToString("/")
