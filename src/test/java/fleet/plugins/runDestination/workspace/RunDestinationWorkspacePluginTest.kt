/*
 * Loads the workspace plug-in beside one that contributes a provider or an installer for task type
 * t, with workers running in the test's background scope. Each helper makes a change or an
 * emission and then calls runCurrent, so workers react before the next assertion. The tests check
 * which configs receive emissions, how a selection is preselected and replaced, and which install
 * answers become notifications.
 */
package fleet.plugins.runDestination.workspace

import com.jetbrains.rhizomedb.impl.Store
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.DocumentBasedRunConfigEntity
import fleet.common.run.api.ProvidedRunConfigEntity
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
import fleet.plugins.runDestination.common.api.selectDestination
import fleet.plugins.runDestination.protocol.InstallDestinationsStatus
import fleet.plugins.runDestination.protocol.RunDestination
import fleet.plugins.runDestination.protocol.RunDestinationContext
import fleet.plugins.runDestination.workspace.api.RunDestinationInstaller
import fleet.plugins.runDestination.workspace.api.RunDestinationProvider
import fleet.plugins.runDestination.workspace.api.runDestinationInstaller
import fleet.plugins.runDestination.workspace.api.runDestinationProvider
import fleet.protocol.run.TaskType
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/**
 * runCurrent is marked experimental in kotlinx-coroutines-test.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class RunDestinationWorkspacePluginTest {
  private val type = TaskType("t")
  /**
   * With replay = 1, a collector started after an emission still gets the latest list.
   */
  private val emissions = MutableSharedFlow<List<RunDestination>>(replay = 1)
  /**
   * a and b share priority 1 while c has 2; the replacement test relies on c being strictly
   * higher.
   */
  private val a = RunDestination("a", 1)
  private val b = RunDestination("b", 1)
  private val c = RunDestination("c", 2)

  /**
   * Turns a lambda into a plug-in that is its own key.
   */
  private class Contributions(val contribute: ContributionScope.() -> Unit) : Plugin<Unit>, Plugin.Key<Unit> {
    override val key = this
    override fun ContributionScope.load(pluginScope: PluginScope) = contribute()
  }

  /** Loads the plug-in beside one whose provider for [type] emits [emissions]. */
  private fun TestScope.startWithProvider() = loadPlugins(backgroundScope, RunDestinationWorkspacePlugin(), Contributions {
    runDestinationProvider(type, object : RunDestinationProvider {
      override suspend fun getDestinations(source: RunDestinationContext) = emissions
    })
  })

  private suspend fun TestScope.emit(vararg destinations: RunDestination) {
    emissions.emit(destinations.toList())
    runCurrent()
  }

  /**
   * Each call creates a further /p root, even when one already exists. Without a folder it makes a
   * provided config in that root; with one, a document-based config.
   */
  private suspend fun TestScope.config(configType: TaskType = type, folder: String? = null) = change {
    val root = newShared(SharedProjectRootEntity::class) { path = "/p" }
    if (folder == null) newShared(ProvidedRunConfigEntity::class) { type = configType; sharedProjectRootEntity = root }
    else newShared(DocumentBasedRunConfigEntity::class) { type = configType; this.folder = folder }
  }.also { runCurrent() }

  @Test
  fun `each emission becomes the available list of a config whose type has a provider and root`() = runTest {
    startWithProvider()
    val provided = config()
    // /p/sub lies under /p, so this config is expected to get emissions, as the provided one does.
    val inRoot = config(folder = "/p/sub")
    val otherType = config(TaskType("other"))
    // /q lies under no root.
    val outsideRoots = config(folder = "/q")
    emit(a, b)
    // The second emission replaces the first: {c} is expected, not a union.
    emit(c)
    assertEquals(setOf(c), provided.findAvailableRunConfigDestinations())
    assertEquals(setOf(c), inRoot.findAvailableRunConfigDestinations())
    assertNull(otherType.findAvailableRunConfigDestinations())
    assertNull(outsideRoots.findAvailableRunConfigDestinations())
  }

  @Test
  fun `preselection prefers the previous choice, then the task type's, then the first available`() = runTest {
    startWithProvider()
    val first = config()
    // With no previous choice and no task-type choice, the first available destination, a, is
    // expected.
    emit(a, b)
    assertEquals(setOf(a), first.findRunConfigDestinations())
    // byUser is true, so b is also remembered for type t.
    change { shared { selectDestination(first, setOf(b), true) } }
    val second = config()
    // The new config has no choice of its own and is expected to take t's choice, b.
    assertEquals(setOf(b), second.findRunConfigDestinations())
    // b is still available, so the reordering must not change the choice.
    emit(b, a)
    assertEquals(setOf(b), first.findRunConfigDestinations())
    emit(a)
    // b is gone from both the config and the type choice, so the first available destination, a,
    // is expected.
    assertEquals(setOf(a), first.findRunConfigDestinations())
    emit()
    // An empty emission is expected to leave null, not an empty set.
    assertNull(first.findRunConfigDestinations())
  }

  @Test
  fun `only a newly available destination of strictly higher priority replaces the choice`() = runTest {
    startWithProvider()
    val config = config()
    emit(a)
    // b is new but only equals a's priority, so a stays.
    emit(a, b)
    assertEquals(setOf(a), config.findRunConfigDestinations())
    // c is new and 2 > 1, so it replaces a.
    emit(a, b, c)
    assertEquals(setOf(c), config.findRunConfigDestinations())
    change { shared { selectDestination(config, setOf(a), true) } }
    // c was already available before, so the user's choice a is expected to stay.
    emit(c, a)
    assertEquals(setOf(a), config.findRunConfigDestinations())
  }

  @Test
  fun `an installation that did not start posts a notification of its type`() = runTest {
    // The installer reads this at each call; install sets it just before creating each request.
    var answer: InstallDestinationsStatus = InstallDestinationsStatus.InstallationStarted
    loadPlugins(backgroundScope, RunDestinationWorkspacePlugin(), Contributions {
      runDestinationInstaller(type, object : RunDestinationInstaller {
        override suspend fun installDestinations(source: RunDestinationContext) = answer
      })
    })
    val context = RunDestinationContext(type, "/p")
    suspend fun install(status: InstallDestinationsStatus, requestType: TaskType = type) {
      answer = status
      change { newShared(RunDestinationInstallRequestEntity::class) { this.type = requestType; runDestinationContext = context } }
      runCurrent()
    }
    install(InstallDestinationsStatus.InstallationStarted)
    install(InstallDestinationsStatus.InstallationNotStarted.Info("info"))
    install(InstallDestinationsStatus.InstallationNotStarted.Error("error"))
    // No installer is registered for type other, so even an Error answer is expected to post
    // nothing.
    install(InstallDestinationsStatus.InstallationNotStarted.Error("no installer"), TaskType("other"))
    val notifications = Store.current.entities.filterIsInstance<SharedRunDestinationNotificationEntity>()
    // InstallationStarted posts nothing; the two remaining answers appear in creation order as
    // type, title and description joined by spaces.
    assertEquals(
      listOf(
        "Info Couldn't install run destination info",
        "Error Couldn't install run destination error",
      ),
      notifications.map { "${it.type} ${it.title} ${it.description}" },
    )
  }
}
