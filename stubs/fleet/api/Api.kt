// Stand-in for the editor host's API: addresses, processes and a polling file watch on this machine.
package fleet.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream

data class HostId(val id: String)

data class ProjectRootId(val id: String)

data class ProtocolPath(private val path: String) {
  fun joinToString(): String = path

  companion object {
    fun of(path: String) = ProtocolPath(path)
  }
}

data class FileAddress(val hostId: HostId, val path: ProtocolPath)

fun FileAddress.child(vararg names: String) = FileAddress(hostId, ProtocolPath(File(path.joinToString(), names.joinToString("/")).path))

sealed class FsEvent {
  object Changed : FsEvent()
  object Removed : FsEvent()
  object Rescan : FsEvent()
}

object FsApi

fun FsApi.exists(path: ProtocolPath): Boolean = File(path.joinToString()).exists()

interface WatchApi

/** Polls the folder: Changed when it appears or anything under it changes, Removed when it goes. */
fun WatchApi.watch(path: ProtocolPath): Flow<FsEvent> = flow {
  val folder = File(path.joinToString())
  fun snapshot() = if (folder.exists()) folder.walk().map { "$it ${it.lastModified()}" }.toList() else null
  var last = snapshot()
  while (true) {
    delay(100)
    val now = snapshot()
    if (now != last) emit(if (now == null) FsEvent.Removed else FsEvent.Changed)
    last = now
  }
}.flowOn(Dispatchers.IO)

class ProcessOutput(internal val stream: InputStream)

fun ProcessOutput.readAllBytes(): ByteArray = stream.readAllBytes()

/** A local process; its errors go to this program's own error stream. */
class ExecProcess(private val process: Process) {
  val stdin = process.outputStream
  val stdout = ProcessOutput(process.inputStream)

  suspend fun waitFor(): Process = withContext(Dispatchers.IO) { process.apply { waitFor() } }

  fun destroy() = process.destroy()
}

val Process.exitCode: Int? get() = exitValue()
