/*
 * Exposes Checker.syncCheck as a callable object that holds only the checker.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.CheckRequestType

internal class CheckerSyncCheckMethod(private val checker: Checker) {
    /**
     * Forwards each argument in order, and a null result from syncCheck reaches the caller
     * unchanged.
     */
    suspend operator fun invoke(
        session: Session,
        type: CheckRequestType,
        ignoreDelay: Boolean,
        isFirstCheck: Boolean,
        collectWrapper: suspend (Session, Boolean) -> Unit
    ): CheckResult? =
        checker.syncCheck(session, type, ignoreDelay, isFirstCheck, collectWrapper)
}
