package fleet.plugins.runDestination.workspace

import fleet.common.run.api.RunConfigEntity
import fleet.plugins.runDestination.protocol.RunDestinationContext
import fleet.plugins.runDestination.workspace.api.RunDestinationProvider

/**
 * What the collect worker keeps for one run config; a change of any part starts its collector anew.
 */
internal data class RunConfigQueryData(
  val navigationKey: String,
  val runConfigEntity: RunConfigEntity,
  val runDestinationProvider: RunDestinationProvider,
  val runDestinationContext: RunDestinationContext,
)
