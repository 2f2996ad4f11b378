package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import tech.solnovia.dto.BatchedItems
import tech.solnovia.dto.Item
import tech.solnovia.dto.Items
import tech.solnovia.uuid

/**
 * Sends the collected data the session has not sent yet; row timestamps go out in the estimated
 * server time. A failed send leaves the last-sent time, so the rows go again next time.
 */
internal class Sender(
    private val xpointApi: XpointApi,
    private val environment: Environment,
    private val currentTimeMillis: () -> Long,
    private val serverTime: (Long) -> Long,
    private val apiInteractionContext: CoroutineContext,
) {
    /**
     * With the synchronous checker GPS, Wi-Fi and cells go with the check request, so only the
     * device item and the apps are sent here.
     */
    suspend fun send(session: Session, sendApps: Boolean = false) {
        val data = environment.collectedData
        if (!session.synchronousCheckerEnabled) {
            sendGps(session)
            sendType(session, CollectedDataType.WIFI, data.wiFiItemsRepo, restamp = { copy(timestamp = it) }) { rows, errors ->
                sendBatches(session, rows, errors) { xpointApi.wifi(session, it) }
            }
            sendType(session, CollectedDataType.CELL, data.cellItemsRepo, restamp = { copy(timestamp = it) }) { rows, errors ->
                sendBatches(session, rows, errors) { xpointApi.cells(session, it) }
            }
        }
        // Device info goes out as one Items request, not in batches.
        sendType(session, CollectedDataType.DEVICE, data.deviceItemsRepo, restamp = { copy(timestamp = it) }) { rows, errors ->
            xpointApi.deviceinfo(session, items(session, rows, errors))
        }
        // Apps go only when the caller asks and the session allows it.
        if (sendApps && session.sendAppsEnabled) {
            sendType(session, CollectedDataType.APP, data.appItemsRepo, restamp = { copy(timestamp = it) }) { rows, errors ->
                sendBatches(session, rows, errors) { xpointApi.app(session, it) }
            }
        }
    }

    /**
     * The GPS rows include the points handed to the session from outside.
     */
    suspend fun sendGps(currentSession: Session) {
        val gpsItemsRepo = environment.collectedData.gpsItemsRepo
        // Added after the since filter, so these points go with every GPS send while the session
        // holds them.
        val additional = currentSession.additionalGps()
        sendType(currentSession, CollectedDataType.GPS, gpsItemsRepo, additional, { copy(timestamp = it) }) { rows, errors ->
            xpointApi.gps(currentSession, items(currentSession, rows, errors))
        }
    }

    private suspend fun <T : Item> sendType(
        session: Session,
        type: CollectedDataType,
        repo: InMemoryRepo<T>,
        extraRows: Set<T> = emptySet(),
        restamp: T.(Long) -> T,
        request: suspend (Set<T>, Set<String>) -> Unit,
    ) {
        // The APP slot holds the time the next app send is due (ActionScheduler.addAppSendAction),
        // so the latest app scan is sent whole and the slot is left alone.
        val since = if (type == CollectedDataType.APP) 0L else session.lastSent(type)
        // Read before the rows and the request, so the slot records when this data was taken, not
        // when the request finished.
        val sentAt = currentTimeMillis()
        // Only the outgoing copies are restamped and the repo keeps device times. With a
        // difference of 1500, a row at 1000 goes out at 2500. LinkedHashSet keeps repo order and
        // drops rows that are equal after restamping.
        val rows = (repo.getItems(since).orEmpty() + extraRows).mapTo(LinkedHashSet()) { it.restamp(serverTime(it.timestamp)) }
        val errors = repo.getErrors(since)
        // Nothing to send: no request is made and the last-sent time stays.
        if (rows.isEmpty() && errors.isEmpty()) return
        runCatching {
            withContext(apiInteractionContext) { request(rows, errors) }
        }.onSuccess {
            if (type != CollectedDataType.APP) session.lastSent(type, sentAt)
            logger.d { "Sent $type: ${rows.size} rows, ${errors.size} errors" }
        }.onFailure {
            logger.w(it) { "Sending $type failed" }
        }
    }

    /**
     * Each Items request gets a fresh uuid.
     */
    private fun <T : Item> items(session: Session, rows: Set<T>, errors: Set<String>) =
        Items(environment.idType, session.toSystemInfo(), session.toUserKey(), uuid(), rows, errors)

    /**
     * All batches of one send share the collection id; numbers start at 1.
     */
    private suspend fun <T : Item> sendBatches(
        session: Session,
        rows: Set<T>,
        errors: Set<String>,
        request: suspend (BatchedItems<T>) -> Unit,
    ) {
        val collectionId = uuid()
        // A send with errors but no rows still goes out as one empty batch, 1 of 1. 250 rows give
        // batches of 100, 100 and 50, numbered 1 to 3 of 3, each carrying all the errors.
        val batches = rows.chunked(BATCH_SIZE).ifEmpty { listOf(emptyList()) }
        batches.forEachIndexed { index, batch ->
            request(
                BatchedItems(
                    environment.idType,
                    session.toSystemInfo(),
                    session.toUserKey(),
                    collectionId,
                    index + 1,
                    batches.size,
                    batch.toSet(),
                    errors,
                )
            )
        }
    }

    companion object : KLogging() {
        private const val BATCH_SIZE = 100
    }
}
