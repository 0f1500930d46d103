// Stand-in for the editor host's API: an open document.
package fleet.common.document

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.currentWorkspaceOrDie
import java.io.File

class DocumentEntity(val address: FileAddress, val text: String)

/** The host's part: opens a file of this machine as a document. */
fun openDocument(file: File) =
  DocumentEntity(FileAddress(currentWorkspaceOrDie().workspaceHostId, ProtocolPath.of(file.absolutePath)), file.readText())
