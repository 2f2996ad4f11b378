/*
 * Shared helpers: formatting 16 bytes as a hyphenated hex UUID string, retrying a suspend call,
 * debounce and throttle wrappers that keep their pending job in a captured variable, and wrapping
 * a nullable value in a set.
 */
package tech.solnovia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tech.solnovia.dto.CollectionError
import kotlin.time.Duration

private val bytesToUuidFormatter: (UByte) -> CharSequence = { String.format("%02x", it.toInt()) }

internal fun bytesToUuid(array: ByteArray) : String {
    require(array.size == 16)

    return array
        .asUByteArray()
        .joinToString("", transform = bytesToUuidFormatter)
        .let {
            // Each unsigned byte gives two lowercase hex digits (0xFF gives "ff"), so the 32
            // characters are cut into groups of 8-4-4-4-12.
            it.substring(0, 8) + "-" +
                    it.substring(8, 12) + "-" +
                    it.substring(12, 16) + "-" +
                    it.substring(16, 20) + "-" +
                    it.substring(20, 32)
        }
}

/**
 * Runs the block once, then again until except accepts a result or upTo calls are made; with upTo
 * = 3 and except always false, the third result is returned.
 */
internal suspend fun<T> (suspend () -> T).repeatUnless(upTo: Int, except: (T) -> Boolean) : T {
    // Non-short-circuit `or`: the predicate is checked on every result, including the last one
    tailrec suspend fun repeater(attempt: Int, result: T): T =
        if ((attempt == upTo) or except(result)) result
        else repeater(attempt + 1, this@repeatUnless())

    return repeater(1, this())
}

internal fun <T> debounce(time: Duration, block: (T) -> Unit): (T) -> Unit {
    var debounceJob: Job? = null

    return { value ->
        debounceJob?.cancel()

        // Each call cancels the pending job, so only the last value passed within time reaches
        // block.
        debounceJob = GlobalScope.launch {
            delay(time)
            block(value)
        }
    }
}

internal fun <T, E : CollectionError> throttle(wait: Duration, scope: CoroutineScope = GlobalScope,
                                destinationFunction: (T?, CollectionError?) -> Unit): (T?, E?) -> Unit {
    var job: Job? = null
    return { t: T?, e: E? ->
        if (job?.isCompleted != false) {
            destinationFunction(t, e)
            job = scope.launch { delay(wait) }
        }
    }
}

internal fun<T> T?.wrapSet() : Set<T>? {
    return this?.let { setOf(it) }
}
