/*
 * Hands out tagged views of one shared logger whose writers are a runtime-adjustable filter and
 * LogSubmitter.writer. initLoggers and updateSeverity reconfigure that filter in place, so loggers
 * created earlier see the change.
 */
package co.touchlab.kermit

import kotlin.reflect.KClass
import unnamed.LogSubmitter

object KotlinLogging {
    object Tags {
        const val DEVICE_ID = "user.deviceid"
        const val VERSION = "sdk.version"
    }

    private val logFilter = LogFilter()

    private val kermit = Logger(
        StaticConfig(
            Severity.Verbose,
            listOf(logFilter, LogSubmitter.writer)
        )
    )

    fun initLoggers(minSeverity: Severity = Severity.Verbose, vararg loggers: LogWriter) {
        logFilter.updateSeverity(minSeverity)
        logFilter.setLogWriters(loggers.asList())
    }

    fun logger(tag: String): Logger {
        return kermit.withTag(tag)
    }

    fun logger(func: () -> Unit): Logger {
        val tag = getTagForClass(func::class)
        return logger(tag)
    }

    fun updateSeverity(minSeverity: Severity) {
        logFilter.updateSeverity(minSeverity)
    }
}

fun getTagForClass(forClass: KClass<out Any>): String {
    // Cuts the class name at the first Kt$, or else at the first $, so a lambda's class maps to
    // its declaring name: com.app.MainKt$run$1 gives com.app.Main, and com.app.Foo$1 gives
    // com.app.Foo.
    return if(forClass.java.name.contains("Kt\$")) {
        forClass.java.name.substringBefore("Kt\$")
    } else if(forClass.java.name.contains("$")) {
        forClass.java.name.substringBefore("$")
    } else {
        forClass.java.name
    }
}
