// Stand-in for the editor host's API: finds node on this machine.
package fleet.plugins.javascript.common.node

import fleet.api.ProtocolPath
import fleet.common.topology.Host
import java.io.File

/** Node as found on the PATH of this machine, the only host. */
fun findNodeExecutable(host: Host, preferred: ProtocolPath?): ProtocolPath? =
  System.getenv("PATH").orEmpty().split(File.pathSeparator).map { File(it, "node") }.firstOrNull { it.canExecute() }
    ?.let { ProtocolPath.of(it.path) }
