/*
 * Exposes Checker.legacyCheck as a callable object that holds only the checker.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.CheckRequestType

internal class CheckerLegacyCheckMethod(private val checker: Checker) {
    /**
     * Passes all five arguments through unchanged and returns the checker's nullable result as it
     * is.
     */
    suspend operator fun invoke(
        session: Session,
        type: CheckRequestType,
        ignoreDelay: Boolean,
        isFirstCheck: Boolean,
        collectWrapper: suspend (Session, Boolean) -> Unit
    ): CheckResult? =
        checker.legacyCheck(session, type, ignoreDelay, isFirstCheck, collectWrapper)
}
