/*
 * Defines a fixed set of six constants naming kinds of collected data.
 */
package tech.solnovia.sdk

enum class CollectedDataType {
    GPS,
    WIFI,
    CELL,
    APP,
    PC_APP,
    DEVICE
}
