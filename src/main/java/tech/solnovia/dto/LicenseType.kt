/*
 * Serializable license kind with exactly two values, FULL and LITE, encoded by constant name.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
enum class LicenseType {
    FULL,
    LITE
}
