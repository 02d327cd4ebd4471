/*
 * Registers two workers that react to entities as they appear. The first takes each run
 * configuration, resolves its destination provider by type, a project root and a destination
 * context, and drops the configuration if any of these is missing or the context lookup throws.
 * For each remaining configuration it follows the provider's stream of destination lists and
 * writes each list into shared state inside a change. The second takes each install request, finds
 * the installer registered for its type, runs it, and turns a not-started result into a
 * notification.
 */
package fleet.plugins.runDestination.workspace

import com.jetbrains.rhizomedb.lookupOne

import fleet.common.run.api.RunConfigEntity
import fleet.kernel.change
import fleet.kernel.shared
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.mapNotNull
import fleet.plugins.runDestination.common.RunDestinationInstallRequestEntity
import fleet.plugins.runDestination.common.SharedRunDestinationNotificationEntity
import fleet.plugins.runDestination.common.api.findAvailableRunConfigDestinations
import fleet.plugins.runDestination.common.api.findRunDestinationContext
import fleet.plugins.runDestination.common.api.getDestinationNavigationKey
import fleet.plugins.runDestination.common.api.updateAvailableRunDestination
import fleet.plugins.runDestination.protocol.InstallDestinationsStatus
import fleet.rpc.client.durable

import kotlinx.collections.immutable.toPersistentList

class RunDestinationWorkspacePlugin : Plugin<Unit> {
  companion object : Plugin.Key<Unit>

  override val key: Plugin.Key<Unit> = RunDestinationWorkspacePlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {
    worker("collect run destinations") {
      each<RunConfigEntity>()
        .mapNotNull { runConfigEntity ->
          val runDestinationProviderEntity =
            lookupOne(RunDestinationProviderEntity::type, runConfigEntity.type)
              ?: return@mapNotNull null

          val projectRoot =
            runConfigEntity.guessProjectRoot()
              ?: return@mapNotNull null

          // runCatching turns any exception from the context lookup into a skipped configuration
          // rather than a failure of the worker.
          val runDestinationContext =
            runCatching { runConfigEntity.findRunDestinationContext(projectRoot) }
              .getOrNull() ?: return@mapNotNull null

          // The navigation key is carried along but ignored by the destructuring below, where it
          // is bound to the underscore.
          RunConfigQueryData(
            getDestinationNavigationKey(runConfigEntity),
            runConfigEntity,
            runDestinationProviderEntity.provider,
            runDestinationContext
          )
        }
        .launchOnEach { (_, runConfigEntity, runDestinationProvider, runDestinationContext) ->
          durable {
            runDestinationProvider
              .getDestinations(runDestinationContext)
              .collect { destinations ->
                val runDestinations = destinations.toPersistentList()
                // Every emitted list triggers its own change, so the stored destinations follow
                // the latest emission.
                change {
                  shared {
                    // destinations that were already available before this update
                    val lastAvailableRunDestinations = runConfigEntity.findAvailableRunConfigDestinations()
                                                       ?: emptySet()

                    // This must stay after the read above: once the stored list is replaced,
                    // reading it would return runDestinations and the difference passed below
                    // would be empty. For example, with {A, B} stored before and {B, C} emitted,
                    // only {C} counts as new.
                    updateAvailableRunDestination(runConfigEntity, runDestinations)

                    preselectRunDestinations(
                      runConfigEntity = runConfigEntity,
                      runDestinations = runDestinations
                    )

                    // override selected runDest if there is a higher priority
                    overwriteRunDestinationWithHighestPriority(
                      runConfigEntity = runConfigEntity,
                      newDestinations = runDestinations - lastAvailableRunDestinations
                    )
                  }
                }
              }
          }
        }
    }
    worker("install run destinations") {
      each<RunDestinationInstallRequestEntity>()
        .mapNotNull { installRequest ->
          lookupOne(RunDestinationInstallerEntity::type, installRequest.type)?.let {
            // Requests whose type has no registered installer yield null here and are dropped.
            it.installer to installRequest.runDestinationContext
          }
        }.launchOnEach { (installer, context) ->
          when (val result = installer.installDestinations(context)) {
            InstallDestinationsStatus.InstallationStarted -> Unit
            is InstallDestinationsStatus.InstallationNotStarted.Info ->
              createInstallationNotStartedNotification(result.displayMessage, SharedRunDestinationNotificationEntity.Type.Info)
            is InstallDestinationsStatus.InstallationNotStarted.Error ->
              createInstallationNotStartedNotification(result.displayMessage, SharedRunDestinationNotificationEntity.Type.Error)
            else -> Unit
          }
        }
    }
  }
}
