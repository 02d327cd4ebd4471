package fleet.plugins.runDestination.common

import com.jetbrains.rhizomedb.Entity
import fleet.common.notifications.SharedNotificationEntity
import fleet.plugins.runDestination.protocol.RunDestinationContext
import fleet.protocol.run.TaskType

/**
 * A request to install destinations, which the installer registered for [type] carries out.
 */
public interface RunDestinationInstallRequestEntity : Entity {
  public var type: TaskType
  public var runDestinationContext: RunDestinationContext
}

public interface SharedRunDestinationNotificationEntity : SharedNotificationEntity {
  public var title: String
  public var description: String
  public var type: Type

  public enum class Type { Info, Error }
}
