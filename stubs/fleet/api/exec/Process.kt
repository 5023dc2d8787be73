// Stand-in for the host editor's API (fleet.api.exec): a process with piped streams and a control channel.
package fleet.api.exec

import fleet.api.Exec
import fleet.api.ProcessCommand
import fleet.api.ProcessStatus
import fleet.api.hostIoScope
import fleet.api.pumpTo
import fleet.api.termination
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import java.io.OutputStream

class ProcessOptions {
  /** Terminal for the process; this stand-in runs every process without one, whatever is set. */
  var pty: Any? = null
}

class ExecProcess internal constructor(private val process: Process) {
  val stdin: OutputStream = process.outputStream
  val stdout: ReceiveChannel<Byte> = Channel<Byte>(Channel.UNLIMITED).also { process.inputStream.pumpTo(it) }
  val stderr: ReceiveChannel<Byte> = Channel<Byte>(Channel.UNLIMITED).also { process.errorStream.pumpTo(it) }
  val termination: Deferred<ProcessStatus> = process.termination()
  val control: SendChannel<ProcessCommand> = Channel<ProcessCommand>(Channel.UNLIMITED).also { commands ->
    hostIoScope.launch { for (command in commands) if (command == ProcessCommand.Kill) process.destroyForcibly() }
  }

  fun destroy(force: Boolean) {
    control.close()
    if (force) process.destroyForcibly() else process.destroy()
  }
}

fun Exec.process(command: List<String>, configure: ProcessOptions.() -> Unit): ExecProcess {
  ProcessOptions().apply(configure)
  return ExecProcess(start(command))
}
