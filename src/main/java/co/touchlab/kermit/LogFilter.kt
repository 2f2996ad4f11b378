/*
 * Drops messages below a minimum severity and fans the rest out to a replaceable list of writers.
 * Both the severity and the list sit in AtomicReference, so the setters can swap them while
 * logging runs.
 */
package co.touchlab.kermit

import tech.solnovia.AtomicReference
import tech.solnovia.freeze

internal class LogFilter: LogWriter() {
    private val severityReference = AtomicReference(Severity.Verbose)

    private val logWritersRef = AtomicReference<List<LogWriter>>(listOf(CommonWriter()).freeze())

    fun setLogWriters(logWriterList: List<LogWriter>) {
        logWritersRef.value = logWriterList.freeze()
    }

    fun updateSeverity(minSeverity: Severity) {
        severityReference.value = minSeverity
    }

    override fun isLoggable(severity: Severity): Boolean {
        return severity >= severityReference.value
    }

    /**
     * The list is read once per call, so a concurrent setLogWriters affects only later messages.
     */
    override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
        if(isLoggable(severity)) {
            for (writer in logWritersRef.value) {
                writer.log(severity, message, tag, throwable)
            }
        }
    }
}
