// Stand-in for the host editor's run protocol (…protocol.run).
package fleet.protocol.run

data class TaskType(val id: String)
