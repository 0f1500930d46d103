package fleet.plugins.prettier.workspace

import fleet.util.logging.KLogger
import fleet.util.logging.logger

/**
 * Shared logger for this workspace package, named after PrettierFormatter.
 */
val prettierLogger: KLogger = logger<PrettierFormatter>()
