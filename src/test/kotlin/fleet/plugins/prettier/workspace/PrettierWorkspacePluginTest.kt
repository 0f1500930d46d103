/*
 * Tests the prettier plug-in on the in-memory entity store and on real folders under a temporary
 * directory. openWorkspace clears the shared store, so each test starts empty. A test then adds
 * roots whose node_modules/prettier links to one installed prettier, sets settings and loads the
 * plug-in through withPlugin. The worker reacts asynchronously, so results are polled with
 * eventually and never, and registered() fails whenever it sees two prettier formatters.
 */
package fleet.plugins.prettier.workspace

import fleet.common.code.formatter.ProjectRootMatcher
import fleet.common.document.openDocument
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.addProjectRoot
import fleet.common.fs.globToRegex
import fleet.common.openWorkspace
import fleet.common.settings.setSetting
import fleet.kernel.change
import fleet.kernel.entities
import fleet.kernel.plugins.loadPlugin
import fleet.plugins.prettier.common.PrettierSettings.Mode
import fleet.plugins.prettier.common.PrettierSettings.globSetting
import fleet.plugins.prettier.common.PrettierSettings.modeSetting
import fleet.plugins.prettier.common.PrettierSettings.specificBinarySetting
import fleet.workspace.code.formatter.WorkspaceFormatter
import fleet.workspace.code.formatter.formatterFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds

/** Each test does the host's part on the stand-in and loads the plug-in as the host does. */
class PrettierWorkspacePluginTest {
  @TempDir
  lateinit var tmp: File

  /** Installed by the build from the npm registry. */
  private val prettier = File(System.getProperty("prettier.dir"))

  /**
   * With withPrettier set to false this gives a root that Auto should leave out.
   */
  private fun folder(name: String, withPrettier: Boolean = true) =
    File(tmp, name).apply { mkdirs(); if (withPrettier) installPrettier(this) }

  private fun installPrettier(folder: File) {
    File(folder, "node_modules").mkdirs()
    // This is a link, not a copy, so all folders share one install; linking the same folder twice
    // throws.
    Files.createSymbolicLink(File(folder, "node_modules/prettier").toPath(), prettier.toPath())
  }

  /**
   * The Default dispatcher keeps the workers off the blocked test thread, and finally stops the
   * plug-in even when body fails.
   */
  private fun withPlugin(body: suspend () -> Unit) = runBlocking(Dispatchers.Default) {
    val plugin = loadPlugin(PrettierWorkspacePlugin())
    try {
      body()
    }
    finally {
      plugin.cancelAndJoin()
    }
  }

  /**
   * Null when none is registered; seeing two at once fails the test.
   */
  private fun registered() = entities<WorkspaceFormatter>().filter { it.id == "prettier" }
    .also { assertTrue(it.size <= 1, "more than one prettier formatter: $it") }.singleOrNull()

  /**
   * Polls every 50 ms for up to 15 s; only a timeout gives null and fails.
   */
  private suspend fun eventually(condition: suspend () -> Boolean) =
    assertNotNull(withTimeoutOrNull(15.seconds) { while (!condition()) delay(50) }, "not met in time")

  /**
   * The condition must stay false for all 2 s, which is longer than the 500 ms path throttle.
   */
  private suspend fun never(condition: () -> Boolean) =
    assertNull(withTimeoutOrNull(2.seconds) { while (!condition()) delay(50) }, "met, and should not be")

  /**
   * roots() with no arguments is the empty matcher that Auto registers when no root has prettier.
   */
  private fun roots(vararg roots: SharedProjectRootEntity) = ProjectRootMatcher.Roots(roots.map { it.id }.toSet())

  /**
   * The file is written first because openDocument reads its text from disk.
   */
  private fun document(path: String, text: String = "let  x=1") = openDocument(File(tmp, path).apply { parentFile.mkdirs(); writeText(text) })

  @Test
  fun `start waits for the workspace, then keeps one prettier formatter`() {
    // Empties the store, so the plug-in starts before any workspace exists and must wait for one.
    change { clear() }
    withPlugin {
      openWorkspace()
      val root = addProjectRoot(folder("app"))
      eventually { registered()?.projectRoots == roots(root) }
    }
  }

  @Test
  fun `Auto registers the glob's regex for exactly the roots that have prettier`() {
    openWorkspace()
    setSetting(globSetting, "**/*.js")
    val with = addProjectRoot(folder("with"))
    addProjectRoot(folder("without", withPrettier = false))
    withPlugin {
      eventually { registered()?.projectRoots == roots(with) }
      // Compares patterns, since each globToRegex call builds its own Regex.
      assertEquals(globToRegex("**/*.js").pattern, registered()!!.regex.pattern)
    }
  }

  @Test
  fun `Auto follows prettier installed and removed, and roots added and removed`() {
    openWorkspace()
    val a = folder("a", withPrettier = false)
    val rootA = addProjectRoot(a)
    withPlugin {
      eventually { registered()?.projectRoots == roots() }
      // This change is seen only through the polling folder watch; the store does not change.
      installPrettier(a)
      eventually { registered()?.projectRoots == roots(rootA) }
      val rootB = addProjectRoot(folder("b"))
      eventually { registered()?.projectRoots == roots(rootA, rootB) }
      change { remove(rootB) }
      eventually { registered()?.projectRoots == roots(rootA) }
      // Deletes only the link and leaves the shared install intact.
      File(a, "node_modules/prettier").delete()
      eventually { registered()?.projectRoots == roots() }
    }
  }

  @Test
  fun `Enabled checks the trimmed path and covers every root with that binary`() {
    openWorkspace()
    setSetting(modeSetting, Mode.Enabled)
    // The worker trims these spaces; the root has no prettier, yet Enabled covers every root.
    setSetting(specificBinarySetting, "  $prettier/bin/prettier.cjs ")
    addProjectRoot(folder("bare", withPrettier = false))
    val document = document("bare/a.js")
    withPlugin {
      eventually { registered()?.projectRoots == ProjectRootMatcher.All }
      // formatterFor needs the default glob to match a.js and the matcher to cover the root.
      assertEquals("let x = 1;\n", formatterFor(document)!!())
    }
  }

  @Test
  fun `Enabled with an empty path, or a path where prettier does not run, registers nothing`() {
    openWorkspace()
    setSetting(modeSetting, Mode.Enabled)
    addProjectRoot(folder("app"))
    val notPrettier = document("notes.txt", "not prettier")
    withPlugin {
      // With no path set, Enabled has no binary and registers nothing.
      never { registered() != null }
      // This is a text file, so prettier cannot run from this path.
      setSetting(specificBinarySetting, notPrettier.address.path.joinToString())
      never { registered() != null }
    }
  }

  @Test
  fun `a change of mode replaces the registration, and Disabled leaves none`() {
    openWorkspace()
    val root = addProjectRoot(folder("app"))
    withPlugin {
      eventually { registered()?.projectRoots == roots(root) }
      // Set while the mode is still Auto, so Enabled already has a binary when the mode changes.
      setSetting(specificBinarySetting, "$prettier/bin/prettier.cjs")
      setSetting(modeSetting, Mode.Enabled)
      eventually { registered()?.projectRoots == ProjectRootMatcher.All }
      setSetting(modeSetting, Mode.Disabled)
      eventually { registered() == null }
      never { registered() != null }
    }
  }

  @Test
  fun `a change of glob swaps the regex of the registered formatter in place`() {
    openWorkspace()
    setSetting(globSetting, "**/*.js")
    addProjectRoot(folder("app"))
    val js = document("app/a.js")
    val ts = document("app/src/b.ts")
    withPlugin {
      eventually { formatterFor(js) != null }
      val before = registered()!!
      assertNull(formatterFor(ts))
      setSetting(globSetting, "**/*.ts")
      eventually { formatterFor(ts) != null && formatterFor(js) == null }
      // The same formatter object shows that only the regex was swapped.
      assertSame(before.formatter, registered()!!.formatter)
    }
  }

  @Test
  fun `a document in a root with prettier comes back formatted by prettier`() {
    openWorkspace()
    addProjectRoot(folder("app"))
    val document = document("app/a.js", "const  a = {b:1,\n c:[1,2]}\nfunction f ( x ){return x*2}\n")
    withPlugin {
      eventually { formatterFor(document) != null }
      assertEquals("const a = { b: 1, c: [1, 2] };\nfunction f(x) {\n  return x * 2;\n}\n", formatterFor(document)!!())
    }
  }

  @Test
  fun `bin-prettier_js wins over bin_prettier_cjs, which serves when alone`() {
    openWorkspace()
    // Each fake binary writes its own name, so the output tells which file ran; "both" has the two
    // files and "cjs" has only one.
    val documents = listOf("both" to listOf("bin-prettier.js", "bin/prettier.cjs"), "cjs" to listOf("bin/prettier.cjs"))
      .map { (name, binaries) ->
        binaries.forEach { File(tmp, "$name/node_modules/prettier/$it").apply { parentFile.mkdirs() }.writeText("process.stdout.write('$it')") }
        addProjectRoot(File(tmp, name))
        document("$name/a.js")
      }
    withPlugin {
      eventually { documents.all { formatterFor(it) != null } }
      // The root with both files must run bin-prettier.js.
      assertEquals(listOf("bin-prettier.js", "bin/prettier.cjs"), documents.map { formatterFor(it)!!() })
    }
  }

  @Test
  fun `roots with no configurators, or tagged as an index or git, are never watched`() {
    openWorkspace()
    val good = addProjectRoot(folder("good"))
    // Has prettier like good, so only the empty configurators keep it out.
    addProjectRoot(folder("none"), configurators = emptyList())
    listOf("text_index", "path_index", "git_history").forEach { addProjectRoot(folder(it), tag = it) }
    withPlugin {
      eventually { registered()?.projectRoots == roots(good) }
      // Holds for 2 s, so a skipped root that shows up late still fails the test.
      never { registered()?.projectRoots != roots(good) }
    }
  }
}
