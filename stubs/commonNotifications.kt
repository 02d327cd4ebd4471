// Stand-in for the host editor's shared notifications (…common.notifications).
package fleet.common.notifications

import com.jetbrains.rhizomedb.Entity

interface SharedNotificationEntity : Entity {
  var read: Boolean
}

fun SharedNotificationEntity.initSharedNotification() {
  read = false
}
