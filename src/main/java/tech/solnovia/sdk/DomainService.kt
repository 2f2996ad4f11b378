package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import tech.solnovia.AtomicReference

object DomainService : KLogging() {

    private val options = listOf(
        "solnovia.tech",
        "xpointapi.com"
    )

    private val currentReference = AtomicReference(options.first())

    private val currentDomain: String
        get() = currentReference.value

    fun replaceHost(url: String): String {
        // Hosts already on the current domain, or any localhost URL, pass through unchanged.
        return if (url.contains("localhost") or url.endsWith(currentDomain)) {
            url
        } else {
            // Only the last two labels are replaced: "api.solnovia.tech" becomes "api.xpointapi.com"
            // after a switch.
            url.split(".")
                .dropLast(2)
                .plus(currentDomain)
                .joinToString(".")
        }
    }

    fun switch() {
        // Picks the first option that differs from the current one, so with two options each call
        // toggles between them.
        options.first {
            it != currentDomain
        }.let { newDomain ->
            logger.d("Domain switch $newDomain")
            currentReference.value = newDomain
        }
    }

}

/**
 * Classification is by message text only, so a changed platform message stops the match.
 */
fun Throwable?.isHostRelatedException(): Boolean {
    return isDarwinSSLHandshakeException() or isDarwinHostUnknownException() or
            isAndroidSSLHandshakeException() or isAndroidUnknownHostException() or
            isWindowsSSLHandshakeException() or isWindowsHostUnknownException()
}

fun Throwable?.isWindowsSSLHandshakeException(): Boolean {
    return this?.message?.contains("SSL peer certificate or SSH remote key was not OK") ?: false
}

fun Throwable?.isWindowsHostUnknownException(): Boolean {
    return this?.message?.contains("Couldn't resolve host name") ?: false
}

fun Throwable?.isAndroidSSLHandshakeException(): Boolean {
    return this?.message?.contains("ALERT_HANDSHAKE_FAILURE") ?: false
}

fun Throwable?.isAndroidUnknownHostException(): Boolean {
    return this?.message?.contains("Unable to resolve host") ?: false
}

/**
 * Both the domain and the code must appear; -1200 alone is not enough.
 */
fun Throwable?.isDarwinSSLHandshakeException(): Boolean {
    return this?.message?.let { message ->
        message.contains("Domain=NSURLErrorDomain")
            .and(message.contains("Code=-1200"))
    } ?: false
}

fun Throwable?.isDarwinHostUnknownException(): Boolean {
    return this?.message?.let { message ->
        message.contains("Domain=NSURLErrorDomain")
            .and(message.contains("Code=-1003"))
    } ?: false
}
