package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * Sets drop duplicate rows and errors; gpsRows defaults to null, so it may be omitted when
 * serialized.
 */
@Serializable
data class BatchedItems<I : Item>(
    val idType: String,
    val systemInfo: SystemInfo,
    val userKey: UserKey,
    val collectionId: String,
    val batchNumber: Int,
    val totalBatches: Int,
    val rows: Set<I>,
    val errors: Set<String>,
    val gpsRows: Set<GpsItem>? = null
)
