package fleet.plugins.prettier.workspace

import fleet.api.FileAddress
import fleet.common.document.DocumentEntity

/**
 * Resolves every document to the given prettier binary.
 */
internal class PrettierBinaryFormatter(private val prettierBinary: FileAddress) : (DocumentEntity) -> FileAddress? {
  /**
   * The document is ignored, and the same binary is always returned, never null.
   */
  override fun invoke(document: DocumentEntity): FileAddress? {
    return prettierBinary
  }
}
