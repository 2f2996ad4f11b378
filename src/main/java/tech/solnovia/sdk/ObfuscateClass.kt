package tech.solnovia.sdk

/**
 * Marks a class for the obfuscating build step.
 */
annotation class ObfuscateClass
