/*
 * Holds the app's version string as a top-level value.
 */
package unnamed

val appVersion = "5.3.0"
