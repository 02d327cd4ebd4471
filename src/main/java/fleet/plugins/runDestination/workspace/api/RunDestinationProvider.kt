/*
 * Declares the suspending contract that returns, for a context, a flow that emits lists of run
 * destinations.
 */
package fleet.plugins.runDestination.workspace.api

import fleet.plugins.runDestination.protocol.RunDestination
import fleet.plugins.runDestination.protocol.RunDestinationContext
import kotlinx.coroutines.flow.Flow

public interface RunDestinationProvider {
  public suspend fun getDestinations(source: RunDestinationContext): Flow<List<RunDestination>>
}
