/*
 * Implements FileStorage over one directory, joining it to each name as directory/file and running
 * the native helpers synchronously with runBlocking on one shared context. Each failure is caught
 * and returned as an empty list, an empty array or false.
 */
package tech.solnovia

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

class Storage(
    private var directory: String = try { getStorageApplicationDataDirectory() } catch (t: Throwable) { "" },
    private val context: CoroutineContext = GlobalScope.coroutineContext + SupervisorJob()
) : FileStorage {

    // Removes one trailing slash, so "/data/app/" becomes "/data/app" and joined paths have a
    // single separator.
    fun setParentDirectory(path: String) {
        directory = path.removeSuffix("/")
    }

    override val items: List<String> get() = runBlocking(context) {
        try { nativelyEnumDirectory(directory) } catch (t: Throwable) { listOf<String>() }
    }

    override fun write(file: String, bytes: ByteArray, append: Boolean) = runBlocking(context) {
        try { nativelyWriteTo("$directory/$file", bytes, append) } catch (t: Throwable) { false }
    }

    override fun read(file: String) = runBlocking(context) {
        try { nativelyReadFileAt("$directory/$file") } catch (t: Throwable) { byteArrayOf() }
    }

    override fun remove(file: String) = runBlocking(context) {
        try { nativelyRemoveFileAt("$directory/$file") } catch (t: Throwable) { false }
    }

    companion object {
        /**
         * Shared instance with the default directory.
         */
        val main = Storage()
    }
}
