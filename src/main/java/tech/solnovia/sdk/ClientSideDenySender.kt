/*
 * Sends client-side deny results to the API and keeps failed ones on disk for a later retry. The
 * one-argument submit tries a single result and, if the call throws, writes it as JSON to
 * Storage.main under "<requestId>.str". The no-argument submit replays every such file. Both
 * launch on GlobalScope and run under the same mutex, so a live send and a replay never overlap. A
 * replayed file is deleted once it is sent, cannot be parsed, or gets an HTTP conflict; any other
 * failure leaves it for the next replay.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import tech.solnovia.Storage

class ClientSideDenySender(private val xpointApi: XpointApi) {

    private val mutex = Mutex()

    fun submit(result: ClientSideDeny): Job {
        return GlobalScope.launch {
            mutex.withLock {
                // runCatching on xpointApi catches any exception thrown by submitMissingResult, so
                // a network or server error goes to onFailure and is not raised from the job.
                xpointApi.runCatching {
                    submitMissingResult(result.clientKey, result.request, result.host)
                    logger.i("result ${result.getId()} sent")
                }.onFailure {
                    // The file name depends only on requestId, so two results with the same
                    // requestId map to the same stored file.
                    Storage.main.write(result.getFilename(), result.getBytes())
                    logger.e("result ${result.getId()} stored on disk")
                }
            }
        }
    }

    fun submit(): Job {
        return GlobalScope.launch {
            mutex.withLock {
                // Only names ending in ".str" count as stored results, and other items in
                // Storage.main are left alone.
                val entries = Storage.main.items.filter { it.endsWith(STORED_RESULT_SUFFIX) }

                if (entries.isEmpty()) {
                    logger.i("no results")
                    // Leaving the coroutine early still releases the mutex, because withLock
                    // unlocks in a finally block.
                    return@launch
                }

                entries.forEach {
                    // Bad JSON becomes null here and does not abort the loop over the remaining
                    // files.
                    val stored = Storage.main.read(it).decodeToString().runCatching<String, ClientSideDeny> {
                        Json.decodeFromString(this)
                    }.getOrNull()

                    if (stored == null) {
                        Storage.main.remove(it)
                        logger.e("unable to parse $it - file removed")
                        return@forEach
                    }

                    val res = runCatching {
                        xpointApi.submitMissingResult(stored.clientKey, stored.request, stored.host)
                    }
                    if (res.isSuccess) {
                        Storage.main.remove(it)
                        logger.i("result ${stored.getId()} sent from disk")
                    } else {
                        val e = res.exceptionOrNull()!!
                        // A conflict is handled like a success and deletes the file, so it is not
                        // sent again.
                        if (e.isHTTPConflictError()) {
                            Storage.main.remove(it)
                            logger.i("result ${stored.getId()} conflict - removed")
                        } else {
                            // The file stays on disk, and the next call to submit() will try it
                            // again.
                            logger.e("result ${stored.getId()} kept stored: $e")
                        }
                    }
                }
            }
        }
    }

    companion object : KLogging() {

        const val STORED_RESULT_SUFFIX = ".str"

        /**
         * The requestId of the client info is used both in log lines and as the stored file name.
         */
        private fun ClientSideDeny.getId() = request.clientInfo.requestId

        private fun ClientSideDeny.getFilename() = "${getId()}$STORED_RESULT_SUFFIX"

        private fun ClientSideDeny.getBytes() = Json.encodeToString(this).encodeToByteArray()
    }
}
