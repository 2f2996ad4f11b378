package com.seldanex.seldanex

import android.app.NotificationManager
import com.seldanex.run.AppHost
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import tech.solnovia.Storage
import tech.solnovia.backend.BackendSettings
import tech.solrero.XpointModernBridge
import tech.solrero.XpointModule

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    // Issue 2: the app starts as the OS starts it: application, startup initializer, activity, native modules.
    @Test
    fun appStarts() {
        val host = AppHost(BackendSettings()) {}
        host.start()
        // Works only once startup has set up Storage under filesDir.
        Storage.main.write("probe", byteArrayOf(1), false)
        assertTrue(File(host.app.filesDir, "probe").exists())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val manager = host.app.getSystemService(NotificationManager::class.java)
        // Both channels need high importance, vibration and the same pattern.
        for ((id, name, text) in listOf(
            Triple("draft", "Draft", "Updates about draft starting, pick upcoming, etc"),
            Triple("turbo_mode", "Turbo Mode", "Updates about turbo mode order progress"),
        )) {
            val channel = manager.getNotificationChannel(id)
            assertEquals(listOf(name, text, NotificationManager.IMPORTANCE_HIGH, true),
                listOf(channel.name, channel.description, channel.importance, channel.shouldVibrate()))
            // Android reads the pattern as wait, vibrate, wait: 400 ms off, 200 ms on, 400 ms off.
            assertArrayEquals(longArrayOf(400, 200, 400), channel.vibrationPattern)
        }
        assertTrue(host.modules["Xpoint"] is XpointModule && host.modules["XpointModernBridge"] is XpointModernBridge)
        host.stop()
    }
}
