package tech.solnovia.dto

/**
 * A collected data row: the advertising id it belongs to, when it was taken and an optional local id.
 */
interface Item {
    /**
     * adId may be empty: the providers shown build items with adId "".
     */
    val adId: String
    val timestamp: Long
    val localId: Long?
}
