/*
 * Keeps a name-keyed table of scheduled actions and runs the ones whose time has come. add stores
 * an action under its name. execute takes every due action out of the map in one CasMap.update and
 * runs them in callTime order. It then reports how long remains until the earliest action still in
 * the map.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import tech.solnovia.CasMap

@Suppress("EXPERIMENTAL_API_USAGE")
internal class Actions(
    private val currentTimeMillis: () -> Long
) {
    private val actionsMap: CasMap<String, Action> = CasMap()

    fun add(action: Action) {
        // An action whose name is already present replaces the earlier one, so each name holds at
        // most one pending action.
        actionsMap[action.name] = action
        val actions = actionsMap.snapshot()
        val actionsString =
            actions.values.joinToString { "${it.name}: ${(it.callTime - currentTimeMillis()) / 1000}" }
        logger.d { "add action \"${action.name}\", total ${actions.size} ($actionsString)" }
    }

    /**
     * Execute actions planned for now.
     * @return when should next action take place in relative time from now
     */
    suspend fun execute(now: TimeMs): TimeMs? {
        getActionsForExecution(now, actionsMap)
            .forEach { action ->
                try {
                    action.callAction()
                } catch (t: Exception) {
                    // Each action's exception is caught and logged here, so one failing action
                    // does not stop the remaining due actions from running.
                    logger.e("Error on ${action.name}", t)
                }
            }
        // The snapshot is taken after running, so actions added during callAction count; an empty
        // map gives null, and callTime 12000 with now 10000 gives 2000.
        val action = actionsMap.snapshot().values.minByOrNull { it.callTime }
        return action?.let {
            it.callTime - now
        }
    }

    /**
     * Returns actions for execution
     */
    private fun getActionsForExecution(
        now: TimeMs,
        actionsMap: CasMap<String, Action>
    ): List<Action> {
        var actionsStartedNow: List<Action> = listOf()
        var actionsStartedLater: List<Action> = listOf()
        var total = 0
        // Due actions are selected and removed within the same update, so each is returned from
        // the same view of the map it is dropped from; callTime equal to now counts as due.
        actionsMap.update { actions ->
            total = actions.size
            val newActions = actions.filterValues { it.callTime > now }
            actionsStartedNow = actions.values.filter { it.callTime <= now }
            actionsStartedLater = newActions.values.toList()
            newActions
        }
        // Runs due actions oldest first; sortedWith is stable, so equal callTimes keep their map
        // order.
        val resultActions = actionsStartedNow.sortedWith(Comparator { a, b -> a.callTime.compareTo(b.callTime) })
        val actualActionsString = resultActions.joinToString { it.name }
        val actionsLaterString = actionsStartedLater.joinToString { "${it.name}: ${(it.callTime - now) / 1000}" }
        logger.d {
            "Total actions: $total, started now: ${resultActions.size} " +
                "($actualActionsString), started later: ${actionsStartedLater.size} ($actionsLaterString)"
        }
        return resultActions
    }

    companion object : KLogging()
}
