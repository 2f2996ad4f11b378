/*
 * Small shared helpers for epoch-millisecond time, random UUID strings and gzip compression of
 * byte arrays; freeze and getLogFullFileName return their input unchanged.
 */
@file:JvmName("UtilsKt")

package tech.solnovia

import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.GZIPOutputStream

fun getCurrentTimestamp(): Long = System.currentTimeMillis()

fun uuid(): String = UUID.randomUUID().toString()

fun getCacheDirectory(appName: String): String = ""

fun getConfigDirectory(appName: String): String = ""

fun readTextFromFile(fileName: String): String? = TODO("Not yet implemented")

fun writeTextIntoFile(fileName: String, text: String): Unit = TODO("Not yet implemented")

// Returns null if compression fails.
fun ByteArray.gzip(): ByteArray? = runCatching {
    ByteArrayOutputStream().use { stream ->
        GZIPOutputStream(stream).use { it.write(this) }
        stream.toByteArray()
    }
}.getOrNull()

fun <T> T.freeze(): T = this

fun getLogFullFileName(appName: String, fileName: String): String = fileName
