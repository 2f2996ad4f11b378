package tech.solnovia.dto

/**
 * Why a data type could not be collected; the description is what goes into the errors sent.
 */
enum class CollectionError(val description: String) {
    /**
     * The description text is what is sent, so changing it changes what the server receives.
     */
    DENIED("Permission denied"),
    TIMEOUT("Collection timed out"),
    DISABLED("Disabled on the device"),
    UNAVAILABLE("Not available on the device"),
}
