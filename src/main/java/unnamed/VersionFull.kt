/*
 * Exposes the full version, which here equals appVersion.
 */
package unnamed

val appVersionFull = appVersion
