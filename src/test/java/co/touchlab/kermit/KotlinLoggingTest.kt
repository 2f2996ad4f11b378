package co.touchlab.kermit

import com.seldanex.run.AppHost
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.solnovia.backend.BackendSettings
import tech.solnovia.sdk.XpointSdk
import tech.solnovia.sdk.startup.XpointSdkInternalInitializer

@RunWith(RobolectricTestRunner::class)
class KotlinLoggingTest {
    // Job 1: SDK log lines land in today's file under filesDir; initLoggers/updateSeverity gate the callback.
    @Test
    fun sdkLinesGoToDailyFileAndCallbackBySeverity() {
        val host = AppHost(BackendSettings()) {}
        host.start()
        try {
            val file = File(host.app.filesDir, "${LocalDate.now()}.log")
            // An ISO local timestamp with milliseconds, then the logger tag in brackets.
            val line = Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}\.\d{3} \[tech\.solnovia\.sdk\.startup\.XpointSdkInternalInitializer] """)
            // Waits up to 10 s, as the file write may lag the log call.
            host.idleUntil(10_000) { file.exists() && line.containsMatchIn(file.readText()) }
            assertTrue(file.readText(), line.containsMatchIn(file.readText()))

            val seen = mutableListOf<String>()
            // Callback threshold Warn: below-warn is dropped, at-warn passes.
            XpointSdk.apiInstance.loggingCallback(Severity.Warn) { seen += it }
            val log = XpointSdkInternalInitializer.logger
            log.d { "below-warn" }
            log.w { "at-warn" }
            // Lowering to Debug lets after-update through; verbose is still below it.
            KotlinLogging.updateSeverity(Severity.Debug)
            log.d { "after-update" }
            log.v { "verbose" }
            assertEquals(
                listOf("Warn [$TAG] at-warn", "Debug [$TAG] after-update"), seen
            )
            // The file gets every line, verbose included, whatever the callback severity.
            host.idleUntil(10_000) { "verbose" in file.readText() }
            listOf("below-warn", "at-warn", "after-update", "verbose").forEach {
                assertTrue(it, file.readLines().any { l -> line.containsMatchIn(l) && l.endsWith(" $it") })
            }
        } finally {
            host.stop()
        }
    }

    private companion object {
        const val TAG = "tech.solnovia.sdk.startup.XpointSdkInternalInitializer"
    }
}
