/*
 * Holds the session, request, user, device and system details for a check request as a
 * kotlinx-serializable record.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * Only the last four fields default to null, so callers may omit them; clientBrand and customData
 * are nullable but must be given.
 */
@Serializable
data class ClientInfo(
    val sessionId: String,
    val requestId: String,
    val userId: String,
    val deviceId: String,
    val systemInfo: SystemInfo,
    val deviceInfo: DeviceInfo,
    val clientBrand: String?,
    val customData: String?,
    val requestType: CheckRequestType? = null,
    val checkPhase: CheckPhase? = null,
    val initialRequestId: String? = null,
    val jurisdictionArea: JurisdictionArea? = null,
)
