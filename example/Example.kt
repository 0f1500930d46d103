// The host's part, and no more: opens a workspace with one folder as its project root on the host stand-in in
// stubs/, sets the prettier settings from the options, loads the plug-in and formats the files through it.
// Usage: [--mode Auto|Enabled|Disabled] [--path PRETTIER] [--glob GLOB] FOLDER FILE...
import fleet.common.document.openDocument
import fleet.common.fs.addProjectRoot
import fleet.common.openWorkspace
import fleet.common.settings.setSetting
import fleet.kernel.awaitEntities
import fleet.kernel.plugins.loadPlugin
import fleet.plugins.prettier.common.PrettierSettings
import fleet.plugins.prettier.workspace.PrettierWorkspacePlugin
import fleet.workspace.code.formatter.formatterFor
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlin.time.Duration.Companion.seconds

fun main(args: Array<String>) = runBlocking {
  val options = args.toList().chunked(2).takeWhile { it[0].startsWith("--") }.associate { it[0] to it.getOrElse(1) { "" } }
  val (folder, files) = args.drop(options.size * 2).let { File(it[0]) to it.drop(1).map(::File) }
  openWorkspace()
  addProjectRoot(folder)
  options["--mode"]?.let { setSetting(PrettierSettings.modeSetting, PrettierSettings.Mode.valueOf(it)) }
  options["--path"]?.let { setSetting(PrettierSettings.specificBinarySetting, it) }
  options["--glob"]?.let { setSetting(PrettierSettings.globSetting, it) }
  val plugin = loadPlugin(PrettierWorkspacePlugin())
  for (file in files) {
    val document = openDocument(file)
    val format = awaitEntities(5.seconds) { formatterFor(document) }
    println(if (format == null) "No formatter covers $file" else format() ?: "The formatter gave back nothing for $file")
  }
  plugin.cancel()
}
