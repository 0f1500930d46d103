/*
 * Runs a root's prettier script under node on the binary's host. The document text goes in through
 * stdin, and the formatted stdout comes back as the result, or null when any step along the way
 * fails.
 */
package fleet.plugins.prettier.workspace

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.api.exec.process
import fleet.api.exitCode
import fleet.api.readAllBytes
import fleet.common.ExecService
import fleet.common.document.DocumentEntity
import fleet.common.fs.service
import fleet.util.logging.KLogger
import fleet.util.logging.logger
import fleet.workspace.code.formatter.Formatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

val prettierLogger: KLogger = logger<PrettierFormatter>()

/**
 * Formats a document with the prettier binary of its project root, run by node with the text on stdin.
 */
class PrettierFormatter(
  private val node: ProtocolPath,
  private val prettierBinary: (ProjectRootId) -> FileAddress?,
) : Formatter {
  // Returns null in three cases: the root has no known binary, the binary's host has no
  // ExecService, or the run exits nonzero; for example, exit code 2 logs a warning and yields
  // null.
  override suspend fun format(document: DocumentEntity, root: ProjectRootId): String? {
    val binary = prettierBinary(root) ?: run {
      prettierLogger.warn { "No prettier is known for root $root" }
      return null
    }
    val exec = service(binary.hostId, ExecService::class) ?: run {
      prettierLogger.error { "Can not find Exec service for host ${binary.hostId}" }
      return null
    }
    // Passing --stdin-filepath gives prettier the document's path, so it can pick a parser and
    // config even though the text arrives on stdin.
    val path = document.address.path.joinToString()
    val process = exec.process(node.joinToString(), binary.path.joinToString(), "--stdin-filepath", path)
    try {
      val output = withContext(Dispatchers.IO) {
        // Closing stdin through use marks the end of input, so the stdout read that follows can
        // reach end of stream.
        process.stdin.use { it.write(document.text.toByteArray(Charsets.UTF_8)) }
        String(process.stdout.readAllBytes(), Charsets.UTF_8)
      }
      // Stdout is read before waiting for the exit code, so output from a failed run is read and
      // then discarded.
      val exitCode = process.waitFor().exitCode
      if (exitCode == 0) return output
      prettierLogger.warn { "Prettier ${binary.path.joinToString()} failed on $path with exit code $exitCode" }
      return null
    }
    finally {
      // This runs on every exit path, including exceptions from the write or the read.
      process.destroy()
    }
  }
}
