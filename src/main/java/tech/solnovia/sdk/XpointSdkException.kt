package tech.solnovia.sdk

/**
 * Open so specific SDK errors can extend it; the message may be null.
 */
open class XpointSdkException(message: String?) : Exception(message)
