/*
 * Bundles the settings and identifiers describing one check request into a single value that
 * kotlinx.serialization can encode and decode.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be left out when decoding; checkType, sdkMode, licenseType,
 * platform, userId, requestId and deviceId must be present.
 */
@Serializable
data class CheckContext(
    val checkType: CheckRequestType,
    val sdkMode: Mode,
    val licenseType: LicenseType,
    val mobileVersion: String? = null,
    val platform: String,
    val jurisdictionAreaId: String? = null,
    val clientId: String? = null,
    val clientBrandId: String? = null,
    val userId: String,
    val sessionId: String? = null,
    val requestId: String,
    val deviceId: String,
    val jsVersion: String? = null,
    val customData: String? = null,
)
