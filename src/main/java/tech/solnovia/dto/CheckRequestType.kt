package tech.solnovia.dto

/**
 * Type of a check request.
 *
 * @property isForceCheck True for FORCE, FORCE_CHANGE_IP and WAGERING_START.
 * @property isFirstCheck True only for WAGERING_START.
 * @property license License type for the request (LITE or FULL).
 */
enum class CheckRequestType {
    FORCE,
    INTERVAL,
    FORCE_CHANGE_IP,
    BORDER_PROXIMITY,
    WAGERING_START,
    JURISDICTION_AREA,
    ;

    /**
     * WAGERING_START also counts as a force check, so a first check is always forced too.
     */
    val isForceCheck
        get() = this == WAGERING_START || this == FORCE_CHANGE_IP || this == FORCE

    val isFirstCheck get() = this == WAGERING_START

    /**
     * LITE for FORCE, FULL for every other type.
     */
    val license get() = when (this) {
        // FORCE is the only type that gets a LITE license, even though FORCE_CHANGE_IP is also
        // forced.
        FORCE -> LicenseType.LITE
        else -> LicenseType.FULL
    }
}
