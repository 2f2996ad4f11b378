package tech.solnovia.data

import android.os.Build
import android.provider.Settings
import com.seldanex.run.AppHost
import com.seldanex.run.json
import io.michaelrocks.paranoid.`Deobfuscator$sdk$Release`
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.solnovia.backend.Backend
import tech.solnovia.backend.BackendSettings
import tech.solnovia.backend.ClientSettings
import tech.solnovia.dto.CellItem
import tech.solnovia.dto.CollectionError
import tech.solnovia.dto.DeviceItem
import tech.solnovia.dto.GpsItem
import tech.solnovia.dto.WiFiItem
import tech.solnovia.sdk.XpointSdk

@RunWith(RobolectricTestRunner::class)
class DeviceDataTest {
    private fun <T> Backend.items(kind: String, serializer: KSerializer<T>) = rows(kind).map { json.decodeFromJsonElement(serializer, it) }

    // Job 2: a check sends GPS, Wi-Fi, cell and device rows; DENIED without permission, TIMEOUT when no fix comes.
    @Test
    fun checkSendsCollectedData() {
        // The timeout is set to "1" so a check without a fix quickly ends in TIMEOUT.
        val client = ClientSettings("demo", features = JsonObject(mapOf("data-collection-timeout" to JsonPrimitive("1"))))
        val host = AppHost(BackendSettings(clients = listOf(client)), {}).apply { start() }
        val backend = host.backend
        try {
            val sdk = XpointSdk.instance
            val gpsErrors = { sdk.environment.collectedData.gpsItemsRepo.getErrors() }
            val session = sdk.session("demo", "u1")
            // Before any permission: the GPS error is DENIED and the requests are still made, but
            // no GPS rows go out.
            session.checker().check(true)
            assertTrue(CollectionError.DENIED.description in gpsErrors())
            assertTrue(backend.requests.containsAll(listOf("POST /api/v1/data/gps", "POST /api/v1/check/force")))
            assertTrue(backend.rows("gps").isEmpty())

            host.grantLocation()
            // With permission but no location delivered, collection times out.
            session.checkerLite().check(true)
            assertTrue(CollectionError.TIMEOUT.description in gpsErrors())

            // Developer settings on, so devEnabled is expected to be true below.
            Settings.Global.putInt(host.app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
            host.deliverLocation(40.7123456, -74.0060004, 12f)
            host.setWifi(json.parseToJsonElement("""[{"ssid":"casino-floor","bssid":"00:11:22:33:44:55","level":-50,"frequency":5180}]""").jsonArray)
            host.setCells(json.parseToJsonElement("""[{"ci":1234,"tac":56,"mcc":"310","mnc":"260"}]""").jsonArray)
            session.checker().check(true)
            val source = `Deobfuscator$sdk$Release`.getString(-15826794977788L)
            // Coordinates go out as integers scaled by 10^6: 40.7123456 rounds to 40712346,
            // -74.0060004 to -74006000. distinct() folds rows repeated across checks.
            assertEquals(listOf(listOf(40712346, -74006000, 12f, source)),
                backend.items("gps", GpsItem.serializer()).map { listOf(it.latitude, it.longitude, it.accuracy, it.source) }.distinct())
            assertEquals(listOf(listOf("00:11:22:33:44:55", "casino-floor", -50, 5180)),
                backend.items("wifi", WiFiItem.serializer()).map { listOf(it.bssid, it.ssid, it.signalStrength, it.frequency) }.distinct())
            // A cell given with tac comes out as LTE, with lac set to the tac.
            assertEquals(listOf(listOf("LTE", 56, 1234, "310", "260")),
                backend.items("cells", CellItem.serializer()).map { listOf(it.cellType, it.lac, it.cid, it.mcc, it.mnc) }.distinct())
            val device = backend.items("deviceinfo", DeviceItem.serializer()).last()
            assertEquals(listOf(Build.VERSION.RELEASE, 35, Build.MODEL, true, false),
                listOf(device.osVersion, device.apiLevel, device.model, device.devEnabled, device.adbEnabled))
            assertTrue(device.integrityJwsResult!!.contains("Play Store"))
        } finally {
            host.stop()
        }
    }
}
