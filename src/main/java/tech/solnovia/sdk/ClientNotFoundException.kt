package tech.solnovia.sdk

/**
 * The message carries the client key.
 */
class ClientNotFoundException(clientKey: String) : XpointSdkException("Client $clientKey not found")
