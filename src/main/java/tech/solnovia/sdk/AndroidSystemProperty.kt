package tech.solnovia.sdk

/**
 * Reads an Android system property through the hidden android.os.SystemProperties; null when it
 * is unset or empty.
 */
fun getAndroidSystemProperty(name: String): String? {
    // Throws when the class or method is missing, as on a plain JVM. The exception reaches the
    // caller.
    val value = Class.forName("android.os.SystemProperties")
        .getMethod("get", String::class.java)
        .invoke(null, name) as String?
    return value?.ifEmpty { null }
}
