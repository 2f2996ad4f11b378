/*
 * Publishes a connectivity change to collectors of the connectivity status flow.
 */
package tech.solnovia.sdk

internal suspend fun CommonSdk.emitConnectivity(isConnected: Boolean) {
    connectivityStatusFlow.emit(isConnected)
}
