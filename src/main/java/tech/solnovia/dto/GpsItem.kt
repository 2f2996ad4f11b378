package tech.solnovia.dto

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import tech.solnovia.getCurrentTimestamp

/**
 * One location fix; latitude and longitude are in micro-degrees (degrees * 1 000 000).
 */
@Serializable
data class GpsItem(
    override val adId: String,
    val latitude: Int,
    val longitude: Int,
    val accuracy: Float,
    val source: String,
    @Required
    override val timestamp: Long = getCurrentTimestamp(),
    override val localId: Long? = null
) : Item
