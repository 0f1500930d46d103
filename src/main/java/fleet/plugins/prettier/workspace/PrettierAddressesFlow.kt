package fleet.plugins.prettier.workspace

import fleet.api.FileAddress
import fleet.api.FsEvent
import fleet.api.HostId
import fleet.api.WatchApi
import fleet.api.child
import fleet.api.exists
import fleet.api.watch
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Filesystem

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.debounce

/**
 * Prettier can be found at 2 locations in root/node_modules/prettier directory.
 * 1. bin-prettier.js
 * 2. bin/prettier.cjs
 *
 * This flow will check primary (bin-prettier.js) and secondary (bin/prettier.cjs) locations and watch prettier modules folder.
 */
internal class PrettierAddressesFlow(
  private val projectRoot: SharedProjectRootEntity,
  private val workspaceHostId: HostId,
  private val watchApi: WatchApi,
) : suspend (FlowCollector<FileAddress?>) -> Unit {
  override suspend fun invoke(collector: FlowCollector<FileAddress?>) {
    val root = projectRoot.fileAddress
    val supposedPrettierFolder = root.child("node_modules", "prettier")

    val fs = Filesystem.lookup(workspaceHostId)

    //here we rely on a hardcoded list of possible locations
    val possiblePrettierLocations = listOf(
      supposedPrettierFolder.child("bin-prettier.js"),
      supposedPrettierFolder.child("bin", "prettier.cjs")
    )

    val check = suspend {
      // Locations are tried in list order, so bin-prettier.js wins when both exist. A null
      // filesystem counts as missing and yields null.
      possiblePrettierLocations.firstOrNull { location -> fs?.fs?.exists(location.path) == true }.also {
        prettierLogger.trace { "Prettier existence for root ${projectRoot.id} is $it" }
      }
    }

    // The current state is emitted before watching starts, so collectors get a value even if the
    // folder never changes.
    collector.emit(check())

    watchApi.watch(supposedPrettierFolder.path)
      .debounce(200.toDuration(DurationUnit.MILLISECONDS))
      .collect { event ->
        prettierLogger.trace { "New FsEvent when watching prettier folder=$event" }
        // After debounce, only the last event of a 200 ms burst reaches here. Removed emits null
        // without re-checking.
        when (event) {
          is FsEvent.Rescan -> collector.emit(check()) //a rescan re-checks the possible locations directly
          is FsEvent.Changed -> collector.emit(check())
          is FsEvent.Removed -> collector.emit(null)
        }
      }
  }
}
