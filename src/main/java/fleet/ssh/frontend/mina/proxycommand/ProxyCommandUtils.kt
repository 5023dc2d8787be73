/*
 * Launches a ProxyCommand as a local child process with no pty, hands its stdout, stdin and
 * termination to the caller's block, then cleans up. The process is created inside a saga on the
 * given scope. Stdin is closed when the block ends. Cleanup waits for exit, logs stderr on a
 * nonzero status, and kills the process if it is still running.
 */
package fleet.ssh.frontend.mina.proxycommand

import fleet.api.Os
import fleet.api.ProcessCommand
import fleet.api.getEnvironment
import fleet.api.getExitCode
import fleet.api.isWindows
import fleet.api.readAllBytes
import fleet.api.exec.process
import fleet.frontend.localHost
import fleet.kernel.saga
import fleet.util.logging.KLoggers
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private val logger by lazy { KLoggers.logger {} }

suspend fun runProxyCommand(coroutineScope: CoroutineScope, proxyCommand: String, block: suspend (ProxyCommandProcess) -> Unit) {
  val process = coroutineScope.saga {
    val localHost = localHost()!!
    val envs = localHost.exec.getEnvironment()
    val exec = localHost.exec
    // On Windows the command runs through PowerShell's call operator. Elsewhere it runs through
    // the SHELL variable with -c, or /bin/sh when SHELL is unset.
    val commandTokens = if (Os.local().isWindows) listOf("powershell.exe", "&$proxyCommand")
    else listOf(envs.getOrDefault("SHELL", "/bin/sh"), "-c", proxyCommand)
    if (logger.isInfoEnabled) logger.info("Launching ProxyCommand with $commandTokens")
    exec.process(commandTokens) {
      pty = null
    }
  }.await()
  try { process.stdin.use { block(ProxyCommandProcess(process.stdout, it, process.termination)) } }
  finally {
    // NonCancellable lets cleanup still suspend and finish when the caller was cancelled.
    withContext(NonCancellable) {
      // Give the process a short time to exit on its own before killing it.
      withTimeoutOrNull(2500.milliseconds) {
        val code = process.termination.await().exitCode
        if (code != 0) {
          if (logger.isErrorEnabled) logger.error("""
              |ProxyCommand '$proxyCommand' exited with status $code.
              |Error output: 
              |${process.stderr.readAllBytes().decodeToString()}""".trimMargin())
        }
      }
      // Still active here means the 2500 ms wait elapsed before the process exited.
      if (process.termination.isActive) {
        process.control.trySend(ProcessCommand.Kill)
        if (logger.isErrorEnabled) logger.error("ProxyCommand '$proxyCommand' killed forcefully")
      }
      process.destroy(false)
    }
  }
}
