/*
 * Runs at app startup through AndroidX App Startup: it points main storage at the app's files
 * directory, hands the application context to XpointSdk, then logs a debug line.
 */
package tech.solnovia.sdk.startup

import android.content.Context
import androidx.startup.Initializer
import co.touchlab.kermit.KLogging
import io.michaelrocks.paranoid.`Deobfuscator$sdk$Release`
import tech.solnovia.Storage
import tech.solnovia.sdk.XpointSdk

class XpointSdkInternalInitializer : Initializer<Unit> {

    override fun create(context: Context) {
        // Runs before XpointSdk.use, so storage already has its directory when the SDK receives
        // the context.
        Storage.main.setParentDirectory(context.filesDir.absolutePath)
        XpointSdk.use(context.applicationContext)
        logger.d { `Deobfuscator$sdk$Release`.getString(-10166028081660L) }
    }

    /**
     * Empty, so no other initializer has to run before this one.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    companion object : KLogging() {
        private val BF_VERSION = `Deobfuscator$sdk$Release`.getString(-10410841217532L)
    }
}
