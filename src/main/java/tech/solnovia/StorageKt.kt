/*
 * Java file helpers for Storage: a per-OS data directory, plus writing, reading, listing and
 * recursive deletion of paths.
 */
@file:JvmName("StorageKt")

package tech.solnovia

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

fun getStorageApplicationDataDirectory(): String {
    val osName = System.getProperty("os.name")!!
    // Windows and Mac get subpaths of APPDATA or user.home, and any other OS gets a placeholder.
    return if (osName.startsWith("Windows")) {
        System.getenv("APPDATA") + "/Xpoint/Verify"
    } else if (osName.startsWith("Mac")) {
        System.getProperty("user.home") + "/Library/Xpoint/Verify"
    } else {
        "<to-be-set-manually-in-android>"
    }
}

@Throws(IOException::class)
fun Storage.nativelyWriteTo(path: String, data: ByteArray, append: Boolean = false): Boolean {
    val file = File(path)
    // Creates missing parent directories first so the stream can open the file.
    file.parentFile.mkdirs()
    // append true appends to an existing file; false truncates it.
    FileOutputStream(file, append).use { it.write(data) }
    return true
}

fun Storage.nativelyReadFileAt(path: String): ByteArray = File(path).readBytes()

fun Storage.nativelyEnumDirectory(path: String): List<String> =
    File(path).listFiles()?.map { it.name } ?: emptyList()

fun Storage.nativelyRemoveFileAt(path: String): Boolean = File(path).deleteRecursively()
