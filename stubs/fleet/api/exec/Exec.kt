// Stand-in for the editor host's API: runs a process on this machine.
package fleet.api.exec

import fleet.api.ExecProcess
import fleet.common.ExecService

fun ExecService.process(vararg command: String) =
  ExecProcess(ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.INHERIT).start())
