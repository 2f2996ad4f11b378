/*
 * A kotlinx-serializable value that holds an area's id and its name.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class JurisdictionArea(
    val id: String,
    val name: String,
) {

}
