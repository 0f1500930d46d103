// Stand-in for the editor host's API: logging, handed on to kotlin-logging.
package fleet.util.logging

typealias KLogger = mu.KLogger

inline fun <reified T> logger(): KLogger = mu.KotlinLogging.logger(T::class.java.name)
