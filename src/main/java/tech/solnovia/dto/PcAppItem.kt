package tech.solnovia.dto

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import tech.solnovia.getCurrentTimestamp

@Serializable
data class PcAppItem(
    override val adId: String,
    val name: String,
    val path: String? = null,
    @Required
    override val timestamp: Long = getCurrentTimestamp(),
    override val localId: Long? = null
) : Item
