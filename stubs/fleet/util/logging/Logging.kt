// Stand-in for the host editor's API (fleet.util.logging): loggers handing on to java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger

class KLogger(private val logger: Logger) {
  val isInfoEnabled: Boolean get() = logger.isLoggable(Level.INFO)
  val isErrorEnabled: Boolean get() = logger.isLoggable(Level.SEVERE)

  fun info(message: String) = logger.log(Level.INFO, message)
  fun info(message: () -> String) = logger.log(Level.INFO, message)
  fun info(t: Throwable, message: () -> String) = logger.log(Level.INFO, t, message)
  fun warn(message: String) = logger.log(Level.WARNING, message)
  fun warn(message: () -> String) = logger.log(Level.WARNING, message)
  fun warn(t: Throwable, message: String) = logger.log(Level.WARNING, message, t)
  fun warn(t: Throwable, message: () -> String) = logger.log(Level.WARNING, t, message)
  fun error(message: String) = logger.log(Level.SEVERE, message)
  fun error(t: Throwable, message: String) = logger.log(Level.SEVERE, message, t)
}

object KLoggers {
  /** A logger named after the calling class or file. */
  fun logger(): KLogger = KLogger(Logger.getLogger(StackWalker.getInstance().walk { it.skip(1).findFirst().get().className }))

  /** A logger named after the file the empty lambda is written in. */
  fun logger(owner: () -> Unit): KLogger = KLogger(Logger.getLogger(owner.javaClass.name.substringBefore('$')))
}
