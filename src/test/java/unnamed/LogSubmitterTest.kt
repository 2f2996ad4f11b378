package unnamed

import android.os.SystemProperties
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.solnovia.Storage
import tech.solnovia.backend.Backend
import tech.solnovia.backend.BackendSettings
import tech.solnovia.sdk.XpointApiImpl

@RunWith(RobolectricTestRunner::class)
class LogSubmitterTest {
    // Job 2: upload rounds against the backend: cleanup to 7 files, resume after .submitter, resend after refusal, not wanted.
    @Test
    fun uploadsNewBytesOnlyAndResendsAfterRefusal() {
        val backend = Backend(BackendSettings())
        SystemProperties.set("debug.xpoint.backend", backend.start())
        try {
            val dir = Files.createTempDirectory("logs").toFile()
            val storage = Storage(dir.path)
            // Nine daily files, 2024-01-01 to 2024-01-09, each 16 bytes, as in "2024-01-01
            // line\n".
            val days = (1..9).map { "2024-01-0$it" }
            days.forEach { storage.write("$it.log", "$it line\n".encodeToByteArray(), false) }
            val submitter = LogSubmitter(XpointApiImpl(), "dev-1", "android", storage)
            val round = { runBlocking { submitter.trySubmit() } }
            val received = backend.receivedLogs
            val submitted = { storage.read(LogSubmitter.LAST_SUBMIT_INFO_FILE).decodeToString() }

            round()
            // Cleanup keeps the 7 newest files, so 01 and 02 are gone before the upload.
            assertEquals(days.drop(2).map { "$it.log" }, storage.items.filter { it.endsWith(".log") }.sorted())
            assertEquals(days.drop(2).joinToString("") { "$it line\n" }, received.single().decodeToString())
            // The marker is the last file's name without .log, then @ and the bytes sent from it:
            // all 16 of the 09 file.
            assertEquals("2024-01-09@16", submitted())
            // A round first asks whether logs are wanted.
            assertEquals("GET /api/v1/logs/wanted", backend.requests.first())

            storage.write("2024-01-09.log", "second\n".encodeToByteArray(), true)
            round()
            assertEquals("second\n", received.last().decodeToString())
            // Appending "second\n" (7 bytes) moves the offset to 16 + 7 = 23, and only those 7
            // bytes are sent.
            assertEquals("2024-01-09@23", submitted())

            storage.write("2024-01-10.log", "third\n".encodeToByteArray(), false)
            backend.failNextLogUpload()
            // The refused upload leaves the marker at 09@23, so the next round sends "third\n" (6
            // bytes) again.
            round()
            assertEquals(2, received.size)
            assertEquals("2024-01-09@23", submitted())
            round()
            assertEquals("third\n", received.last().decodeToString())
            assertEquals("2024-01-10@6", submitted())
            // The new file 10 makes 8 files, so cleanup drops 03.
            assertFalse("2024-01-03.log" in storage.items)

            // When logs are not wanted, a round posts nothing and keeps the marker, even with new
            // bytes waiting.
            backend.logsWanted = false
            storage.write("2024-01-10.log", "fourth\n".encodeToByteArray(), true)
            val posts = backend.requests.count { it == "POST /api/v1/logs" }
            round()
            assertEquals(3, received.size)
            assertEquals(posts, backend.requests.count { it == "POST /api/v1/logs" })
            assertEquals("2024-01-10@6", submitted())
        } finally {
            backend.stop()
        }
    }
}
