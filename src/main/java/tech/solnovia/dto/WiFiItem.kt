package tech.solnovia.dto

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import tech.solnovia.getCurrentTimestamp

@Serializable
data class WiFiItem(
    override val adId: String,
    val bssid: String,
    val ssid: String,
    val signalStrength: Int,
    val frequency: Int,
    @Required
    override val timestamp: Long = getCurrentTimestamp(),
    override val localId: Long? = null
) : Item
