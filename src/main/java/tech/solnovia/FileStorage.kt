/*
 * Declares file operations addressed by name: listing, writing or appending, reading and removing.
 */
package tech.solnovia

interface FileStorage {
    val items: List<String>
    fun write(file: String, bytes: ByteArray, append: Boolean = false): Boolean
    fun read(file: String): ByteArray
    fun remove(file: String): Boolean
}
