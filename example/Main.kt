// Does the host editor's part for the README's example: starts the stand-in store, loads the
// plug-in and this example's own plug-in, and drives them from a scenario on standard input.
package example

import com.jetbrains.rhizomedb.impl.Store
import com.jetbrains.rhizomedb.lookupOne
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.api.ProvidedRunConfigEntity
import fleet.common.run.api.RunConfigEntity
import fleet.common.run.api.RunTaskConfigEntity
import fleet.kernel.ChangeScope
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.loadPlugins
import fleet.kernel.shared
import fleet.plugins.runDestination.common.RunDestinationInstallRequestEntity
import fleet.plugins.runDestination.common.SharedRunDestinationNotificationEntity
import fleet.plugins.runDestination.common.api.findAvailableRunConfigDestinations
import fleet.plugins.runDestination.common.api.findRunConfigDestinations
import fleet.plugins.runDestination.common.api.findRunDestinationContext
import fleet.plugins.runDestination.common.api.selectDestination
import fleet.plugins.runDestination.protocol.InstallDestinationsStatus
import fleet.plugins.runDestination.protocol.RunDestination
import fleet.plugins.runDestination.protocol.RunDestinationContext
import fleet.plugins.runDestination.workspace.RunDestinationWorkspacePlugin
import fleet.plugins.runDestination.workspace.api.RunDestinationInstaller
import fleet.plugins.runDestination.workspace.api.RunDestinationProvider
import fleet.plugins.runDestination.workspace.api.runDestinationInstaller
import fleet.plugins.runDestination.workspace.api.runDestinationProvider
import fleet.plugins.runDestination.workspace.guessProjectRoot
import fleet.protocol.run.TaskType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Holds the lists that the example provider hands out; replay = 1 means a provider collector that
 * starts after a "destinations" command still receives the latest list. Each "destinations"
 * command emits one list into it.
 */
private val emissions = MutableSharedFlow<List<RunDestination>>(replay = 1)
/**
 * The installer reads this at each call. The "install" command sets it before it creates a
 * request, so each request is answered with the status just chosen.
 */
private var answer: InstallDestinationsStatus = InstallDestinationsStatus.InstallationStarted

/** Registers, for task type `example`, a provider and an installer that answer as the scenario says. */
private object ExamplePlugin : Plugin<Unit>, Plugin.Key<Unit> {
  override val key = this

  override fun ContributionScope.load(pluginScope: PluginScope) {
    runDestinationProvider(TaskType("example"), object : RunDestinationProvider {
      // Every call returns the same flow, whatever the context. Every config of type example
      // therefore sees the same emissions.
      override suspend fun getDestinations(source: RunDestinationContext) = emissions
    })
    runDestinationInstaller(TaskType("example"), object : RunDestinationInstaller {
      override suspend fun installDestinations(source: RunDestinationContext) = answer
    })
  }
}

/** Runs every coroutine on the main thread, and only while it settles. */
private object Loop : CoroutineDispatcher() {
  private val tasks = ArrayDeque<Runnable>()

  /**
   * Only queues the block. A launched coroutine does nothing until settle runs it.
   */
  override fun dispatch(context: CoroutineContext, block: Runnable) {
    tasks += block
  }

  fun settle() {
    // Runs queued blocks first-in first-out, including blocks that those blocks queue. It returns
    // once every coroutine is suspended with nothing queued. Something that keeps re-dispatching
    // would keep it from returning.
    while (tasks.isNotEmpty()) tasks.removeFirst().run()
  }
}

/**
 * Takes the first config with that name, so a duplicate name is never reached. An unknown name
 * fails the command.
 */
private fun config(name: String): RunConfigEntity = lookupOne(RunConfigEntity::name, name) ?: error("no run config $name")

/**
 * Reuses a root that has the same path. Two configs given "/p" therefore share one root entity.
 */
private fun ChangeScope.root(path: String) =
  lookupOne(SharedProjectRootEntity::path, path) ?: newShared(SharedProjectRootEntity::class) { this.path = path }

private suspend fun run(words: List<String>) {
  when (words[0]) {
    "config" -> change {
      // Needs at least four words after the command, and any extra words are ignored. For example,
      // "config build example provided /p" gives name build, type example, kind provided and root
      // /p.
      val (name, type, kind, where) = words.drop(1)
      when (kind) {
        "provided" -> newShared(ProvidedRunConfigEntity::class) { sharedProjectRootEntity = root(where) }
        "task" -> newShared(RunTaskConfigEntity::class) { sharedProjectRootEntity = root(where) }
        else -> newShared(DocumentBasedRunConfigEntity::class) { folder = where }
      }.apply {
        this.name = name
        this.type = TaskType(type)
      }
    }
    "destinations" -> emissions.emit(words.drop(1).map { it.split(":").let { (name, priority) -> RunDestination(name, priority.toInt()) } })
    "select" -> change {
      val config = config(words[1])
      // Only the named destinations that are currently available are kept, and unknown names are
      // silently dropped. With no available list, the selection is empty.
      val chosen = config.findAvailableRunConfigDestinations().orEmpty().filter { it.name in words.drop(2) }
      shared { selectDestination(config, chosen, true) }
    }
    "install" -> {
      // "install build error no network" gives the message "no network".
      val message = words.drop(3).joinToString(" ")
      // A third word other than info or error, such as "ok", makes the installer answer
      // InstallationStarted.
      answer = when (words[2]) {
        "info" -> InstallDestinationsStatus.InstallationNotStarted.Info(message)
        "error" -> InstallDestinationsStatus.InstallationNotStarted.Error(message)
        else -> InstallDestinationsStatus.InstallationStarted
      }
      // The answer is already changed even if this lookup fails.
      val config = config(words[1])
      change {
        newShared(RunDestinationInstallRequestEntity::class) {
          type = config.type
          runDestinationContext = config.findRunDestinationContext(config.guessProjectRoot() ?: error("no project root for ${config.name}"))
        }
      }
    }
    else -> error("unknown command ${words[0]}")
  }
}

/**
 * Null prints "none" and an empty set prints "[]". For example, {a:1, b:2} prints "[a:1 b:2]".
 */
private fun Set<RunDestination>?.show() = this?.joinToString(" ", "[", "]") { "${it.name}:${it.priority}" } ?: "none"

fun main() {
  val scope = CoroutineScope(Loop)
  // Starts a fresh store, then loads the plug-ins in this order into a scope whose coroutines run
  // only inside settle.
  loadPlugins(scope, RunDestinationWorkspacePlugin(), ExamplePlugin)
  // Lets the plug-ins' workers start and reach their first suspension before the first scenario
  // line.
  Loop.settle()
  // readLine returns null at the end of input, which ends the sequence.
  for (line in generateSequence(::readLine).filter { it.isNotBlank() }) {
    println("> $line")
    // Launching only queues the command. The following settle runs it together with whatever
    // workers react to its revision.
    CoroutineScope(Loop).launch { run(line.trim().split(Regex("\\s+"))) }
    Loop.settle()
    // Configs are listed in store creation order.
    for (config in Store.current.entities.filterIsInstance<RunConfigEntity>()) {
      println("  ${config.name}: available ${config.findAvailableRunConfigDestinations().show()}, selected ${config.findRunConfigDestinations().show()}")
    }
    for (notification in Store.current.entities.filterIsInstance<SharedRunDestinationNotificationEntity>().filter { !it.read }) {
      println("  notification ${notification.type}: ${notification.title}: ${notification.description}")
      // Marks each notification read after printing it, so it is printed only once.
      notification.read = true
    }
  }
}
