/*
 * Collects log lines into one file per day in storage and uploads them when the API asks for them.
 * The companion writer appends each entry to the current day's ".log" file. LogSubmitter checks
 * the API on a fixed interval and, when logs are wanted, sends every byte written since the last
 * recorded submit point. Writes, cleanup and submits run on one shared single-thread scope and
 * lock on one shared mutex. The submit point is kept as "name@size" so the next submit can resume
 * partway through a file.
 */
package unnamed

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Severity
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tech.solnovia.AtomicReference
import tech.solnovia.FileStorage
import tech.solnovia.Storage
import tech.solnovia.dateServices
import tech.solnovia.sdk.XpointApi

class LogSubmitter(
  private val api: XpointApi,
  private val deviceID: String,
  private val platform: String,
  private val storage: FileStorage = Storage.main,
) {
  init {
    scope.launch {
      mutex.withLock { cleanup() }
    }
  }

  var clientKey = "def"
  var clientBrand: String? = null
  var userName: String? = null

  private val submitterJob = AtomicReference<Job?>(null)

  fun enableSubmission(nextAttemptDelay: Duration = 1.hours) {
    // Once a job is stored, later calls do nothing; nothing in this class clears the reference.
    if (submitterJob.value != null) {
      return
    }

    submitterJob.value = scope.launch {
      trySubmit()
      while (true) {
        delay(nextAttemptDelay)
        trySubmit()
      }
    }
  }

  internal suspend fun trySubmit() {
    val logsWanted = api.shouldSendLogs(clientKey, deviceID, clientBrand, userName, platform)
    if (!logsWanted) return
    submit()
  }

  private suspend fun submit(data: List<Byte>): Boolean {
    return api.sendLogs(data.toByteArray(), clientKey, deviceID, clientBrand, userName, platform)
  }

  private fun getStoredLogFiles(): List<String> {
    return storage.items
      .filter { LOG_FILE_MATCHER.matches(it) }
      .sorted()
  }

  /**
   * Returns (null, 0) when the file is missing or does not split into a name and an integer, so
   * the next submit starts from the oldest file.
   */
  private fun getLastSubmitInfo(): Pair<String?, Int> {
    runCatching {
      storage.read(LAST_SUBMIT_INFO_FILE).decodeToString().split('@').let { Pair(it[0], it[1].toInt()) }
    }.onSuccess { info ->
      return info
    }
    return Pair(null, 0)
  }

  private fun setLastSubmitInfo(date: String, size: Int) {
    storage.write(LAST_SUBMIT_INFO_FILE, "$date@$size".encodeToByteArray())
  }

  private suspend fun submit() = mutex.withLock {
    cleanup()

    val data = buildList {
      val (lastLogName, lastSplitOffset) = getLastSubmitInfo()
      // Example: with files [a, b, c] and a stored name of b, the index is 1, so b and c are read;
      // an unknown name falls back to 0 and every file is resent.
      val startingFrom = getStoredLogFiles().indexOf("$lastLogName.log").takeIf { it >= 0 } ?: 0
      var latest: Pair<String, Int>? = null
      getStoredLogFiles().subList(startingFrom, getStoredLogFiles().size).forEach {
        val date = it.removeSuffix(".log")
        // Only the file recorded last time is trimmed, e.g. an offset of 120 skips its first 120
        // bytes.
        val isPartial = date == lastLogName

        val bytes = storage.read(it).toList()
        bytes
          .let { if (isPartial) it.drop(lastSplitOffset) else it }
          .let(::addAll)

        // The full file size is stored, not the trimmed size, so the offset stays an absolute
        // position in the file.
        latest = date to bytes.size
      }

      // The submit point moves forward only when sendLogs returns true; otherwise the same range
      // is sent again on the next attempt.
      if (submit(this) && latest != null) {
        setLastSubmitInfo(latest!!.first, latest!!.second)
      }
    }
  }

  internal fun cleanup() {
    // Example: with 9 files and 7 days kept, the 2 oldest are removed, because date-formatted
    // names sort in date order.
    val count = getStoredLogFiles().count() - LOG_STORED_DAYS
    if (count <= 0) {
      return
    }

    getStoredLogFiles().take(count).forEach(storage::remove)
  }

  companion object {
    private val mutex = Mutex()
    private val scope = CoroutineScope(
      newSingleThreadContext("logger") + SupervisorJob(),
    )

    private val currentDate: String
      get() = dateServices.currentDate
    private val currentDateTime: String
      get() = dateServices.currentDateTime

    val writer = object : LogWriter() {
      override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
        scope.launch {
          mutex.withLock {
            // Failures while writing are swallowed here, so logging never throws back to the
            // caller.
            runCatching {
              val entry = buildString {
                appendLine("$currentDateTime [$tag] ${message.trimEnd('\n')}")
              }

              Storage.main.write("$currentDate.log", entry.encodeToByteArray(), true)
            }
          }
        }
      }
    }

    const val LAST_SUBMIT_INFO_FILE = ".submitter"
    const val LOG_STORED_DAYS = 7
    /**
     * Only names shaped like "yyyy-mm-dd.log" count, so the submit-info file is never sent or
     * removed.
     */
    val LOG_FILE_MATCHER = "[0-9]{4}-[0-9]{2}-[0-9]{2}[.]log".toRegex()
  }
}
