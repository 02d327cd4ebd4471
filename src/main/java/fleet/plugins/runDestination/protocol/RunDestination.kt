package fleet.plugins.runDestination.protocol

import fleet.protocol.run.TaskType

/**
 * Where a run configuration runs. The name identifies it and is what a user sees; a higher
 * priority is preferred.
 */
public data class RunDestination(val name: String, val priority: Int)

/**
 * What providers and installers are given: the run config's task type and its project root's path.
 */
public data class RunDestinationContext(val type: TaskType, val projectRootPath: String)

public sealed interface InstallDestinationsStatus {
  public data object InstallationStarted : InstallDestinationsStatus

  public sealed interface InstallationNotStarted : InstallDestinationsStatus {
    public data class Info(val displayMessage: String) : InstallationNotStarted
    public data class Error(val displayMessage: String) : InstallationNotStarted
  }
}
