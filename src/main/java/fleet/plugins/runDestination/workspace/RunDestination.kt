/*
 * Manages the run destinations a run configuration has selected, and posts a notification when
 * installing a destination can't start. The selection helpers extend SharedChangeScope, so they
 * can only be called inside a change. Preselection tries the config's stored choice first, then
 * its task type's, then the first destination offered.
 */
package fleet.plugins.runDestination.workspace

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.notifications.initSharedNotification
import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunTaskConfigEntity
import fleet.common.run.api.findProjectDirectory
import fleet.common.run.api.guessLocation
import fleet.kernel.SharedChangeScope
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.plugins.runDestination.common.SharedRunDestinationNotificationEntity
import fleet.plugins.runDestination.common.api.clearSelectedDestinations
import fleet.plugins.runDestination.common.api.findRunConfigDestinations
import fleet.plugins.runDestination.common.api.findTaskTypeDestinations
import fleet.plugins.runDestination.common.api.selectDestination
import fleet.plugins.runDestination.protocol.RunDestination

private const val InstallationNotStartedTitle = "Couldn't install run destination"

/**
 * Opens its own change and creates one shared notification entity; initSharedNotification runs
 * before the title, description and type are set.
 */
internal suspend fun createInstallationNotStartedNotification(description: String, type: SharedRunDestinationNotificationEntity.Type) {
    change {
        newShared(SharedRunDestinationNotificationEntity::class) {
            initSharedNotification()
            title = InstallationNotStartedTitle
            this.description = description
            this.type = type
        }
    }
}

internal fun SharedChangeScope.preselectRunDestinations(runConfigEntity: RunConfigEntity, runDestinations: List<RunDestination>) {
    // toSet drops duplicates but keeps list order, so the last fallback is the first destination
    // in the given list.
    val availableDestinations = runDestinations.toSet()

    // Prefer the config's previous choice, then the task type's, then the first available destination
    val preselectedRunDestinations = runConfigEntity.findPreviousRunConfigDestinations(availableDestinations)
                                     ?: runConfigEntity.findFirstPreviousTaskTypeDestination(availableDestinations)
                                     ?: availableDestinations.firstOrNull()?.let { setOf(it) }

    // This is null only when runDestinations is empty, because a non-empty set always makes the
    // last fallback succeed; in that case the stale selection is cleared.
    if (preselectedRunDestinations != null) {
        selectDestination(runConfigEntity, preselectedRunDestinations, false)
    }
    else {
        clearSelectedDestinations(runConfigEntity)
    }
}

/**
 * Keeps the stored destinations that are still available; an empty result becomes null so the
 * caller falls back, e.g. stored {A, B} with available {B, C} gives {B}.
 */
private fun RunConfigEntity.findPreviousRunConfigDestinations(availableDestinations: Set<RunDestination>): Set<RunDestination>? {
    return findRunConfigDestinations()?.filterTo(mutableSetOf()) { it in availableDestinations }?.takeIf { it.isNotEmpty() }
}

/**
 * Picks the first destination stored for the task type, in stored order, that is still available.
 */
private fun RunConfigEntity.findFirstPreviousTaskTypeDestination(availableDestinations: Set<RunDestination>): Set<RunDestination>? {
    return type.findTaskTypeDestinations()?.firstOrNull { it in availableDestinations }?.let { setOf(it) }
}

/**
 * Returns without a change if the config has no stored destination or no new ones are given; e.g.
 * current highest priority 2 and new highest 3 selects only the new one, while 3 against 3 keeps
 * the old selection.
 */
internal fun SharedChangeScope.overwriteRunDestinationWithHighestPriority(runConfigEntity: RunConfigEntity, newDestinations: List<RunDestination>) {
    val currentHighestPriorityDestination = runConfigEntity.findRunConfigDestinations()?.maxByOrNull { it.priority } ?: return
    val newDestination = newDestinations.maxByOrNull { it.priority } ?: return

    if (newDestination.priority <= currentHighestPriorityDestination.priority) return

    selectDestination(runConfigEntity, listOf(newDestination), false)
}

/**
 * Document-based configs guess their root from the project directory; any other subtype throws
 * through error.
 */
internal fun RunConfigEntity.guessProjectRoot(): SharedProjectRootEntity? {
    return when (this) {
        is DocumentBasedRunConfigEntity -> {
            guessLocation(type, findProjectDirectory(this))
        }
        is ProvidedRunConfigEntity -> sharedProjectRootEntity
        is RunTaskConfigEntity -> sharedProjectRootEntity
        else -> error("Unknown type of run node entity $this")
    }
}
