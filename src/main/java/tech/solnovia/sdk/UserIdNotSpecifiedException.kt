package tech.solnovia.sdk

/**
 * Subclasses XpointSdkException, so catching that type also catches this one.
 */
class UserIdNotSpecifiedException : XpointSdkException("User id should be specified")
