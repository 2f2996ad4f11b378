package tech.solnovia.sdk

import com.soywiz.krypto.sha1
import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode

/**
 * Sets the lowest bit when cond is true and clears it otherwise; 6L with true gives 7L, 7L with
 * false gives 6L.
 */
internal fun Long.setLastBit(cond: Boolean): Long {
    return if (cond) this or 1L else this and 1L.inv()
}

/**
 * True only for a Ktor ResponseException with HTTP 409; null and other throwables give false.
 */
internal fun Throwable?.isHTTPConflictError(): Boolean {
    return (this as? ResponseException)?.response?.status == HttpStatusCode.Conflict
}

internal fun Throwable?.isNotFoundException(): Boolean {
    return (this as? ResponseException)?.response?.status == HttpStatusCode.NotFound
}

/**
 * Matches by message text, because the error is an NSURLErrorDomain cancellation; a null throwable
 * or message gives false.
 */
internal fun Throwable?.isNSURLCancellationException(): Boolean {
    return this?.message?.let { it.contains("Domain=NSURLErrorDomain") && it.contains("cancelled") } ?: false
}

// Salted SHA-1 of the lowercased client name, as lowercase hex
internal fun getHash(client: String): String {
    val s = "HASH_SALT_PLACEHOLDER" + client.lowercase()
    return s.encodeToByteArray().sha1().hexLower
}
