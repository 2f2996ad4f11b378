/*
 * Obtains a Play Integrity token for this device and caches the outcome. The nonce is a fixed
 * prefix plus the device id, Base64-encoded URL-safe without padding or line breaks. Up to five
 * requests are made, each blocking the calling thread for up to 10 seconds in Tasks.await. The
 * first token is stored in storedJwsRef and returned. If every attempt fails, the last error
 * message, or a fixed fallback, is stored instead. Later calls return whichever value was stored
 * without a new request.
 */
package tech.solnovia.sdk

import android.content.Context
import android.util.Base64
import co.touchlab.kermit.KLogging
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import io.michaelrocks.paranoid.`Deobfuscator$sdk$Release`
import kotlinx.coroutines.TimeoutCancellationException
import tech.solnovia.AtomicReference
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

@ObfuscateClass
internal class AttestationStatusProvider(
    private val context: Context,
    deviceIdProvider: () -> String,
) {
    private val storedJwsRef = AtomicReference<String?>(null)
    /**
     * The device id is read once at construction; later changes from the provider are not seen.
     */
    private val deviceId: String = deviceIdProvider()

    internal fun getPlayIntegrityApiToken(): String {
        if (deviceId.isEmpty()) {
            // Without a device id a fixed string is returned, nothing is requested and nothing is
            // cached.
            return `Deobfuscator$sdk$Release`.getString(-11089446050300L)
        }
        // A cached value, whether a token or error text, short-circuits every later call.
        storedJwsRef.value?.let { return it }
        val nonceData = `Deobfuscator$sdk$Release`.getString(-11093741017596L) + deviceId
        val nonce = Base64.encodeToString(
            /* input = */ nonceData.toByteArray(StandardCharsets.UTF_8),
            /* flags = */ Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP
        )
        var exception: String? = null
        var jws: String? = null
        repeat(DEFAULT_MAX_ATTEMPTS) { i ->
            try {
                val integrityManager = IntegrityManagerFactory.create(context)
                val integrityTokenRequest = IntegrityTokenRequest.builder().setNonce(nonce).build()
                val integrityTokenResponse = Tasks.await(
                    /* task = */ integrityManager.requestIntegrityToken(integrityTokenRequest),
                    /* timeout = */ SAFETYNET_PROVIDER_TIMEOUT, TimeUnit.MILLISECONDS
                )
                jws = integrityTokenResponse.token()
                logger.d(
                    `Deobfuscator$sdk$Release`.getString(-11488878008828L) + (i + 1) +
                        `Deobfuscator$sdk$Release`.getString(-11677856569852L)
                )
            } catch (e: Throwable) {
                // Timeouts leave exception unchanged, so an earlier attempt's error message
                // survives into the final result.
                if (e is TimeoutCancellationException || e is TimeoutException) {
                    // Timeouts are retried without recording an error
                } else if (e is ExecutionException) {
                    logger.w(`Deobfuscator$sdk$Release`.getString(-11733691144700L), e)
                    // ExecutionException wraps the task's own failure, so the cause's message is
                    // preferred over the wrapper's.
                    exception = e.cause?.message ?: e.message
                        ?: `Deobfuscator$sdk$Release`.getString(-11823885457916L)
                } else {
                    logger.w(`Deobfuscator$sdk$Release`.getString(-11901194869244L), e)
                    exception = e.message ?: `Deobfuscator$sdk$Release`.getString(-12085878462972L)
                }
            }
            // Returns on the first token received, skipping any remaining attempts.
            jws?.let {
                storedJwsRef.value = it
                return it
            }
        }
        // If every attempt timed out, exception is still null and the fixed fallback is used; this
        // failure text is cached like a token.
        val safetyNetResult = exception ?: `Deobfuscator$sdk$Release`.getString(-12163187874300L)
        storedJwsRef.value = safetyNetResult
        return safetyNetResult
    }

    companion object : KLogging() {
        /**
         * Per-attempt wait in milliseconds, so five attempts can block for up to 50 seconds in
         * total.
         */
        private const val SAFETYNET_PROVIDER_TIMEOUT: Long = 10000
        private const val DEFAULT_MAX_ATTEMPTS = 5
    }
}
