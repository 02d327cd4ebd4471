/*
 * Declares the suspending contract that installs run destinations for a context and reports an
 * InstallDestinationsStatus.
 */
package fleet.plugins.runDestination.workspace.api

import fleet.plugins.runDestination.protocol.InstallDestinationsStatus
import fleet.plugins.runDestination.protocol.RunDestinationContext

public interface RunDestinationInstaller {
  public suspend fun installDestinations(source: RunDestinationContext): InstallDestinationsStatus
}
