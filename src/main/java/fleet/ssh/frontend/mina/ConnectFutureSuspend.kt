/*
 * Runs the blocking connect inside runInterruptible, so cancelling the coroutine interrupts the
 * thread, and casts the result to ConnectFuture.
 */
package fleet.ssh.frontend.mina

import kotlinx.coroutines.runInterruptible

import org.apache.sshd.client.SshClient
import org.apache.sshd.client.future.ConnectFuture

internal suspend fun awaitConnectFuture(client: SshClient, entry: FleetHostConfigEntry) : ConnectFuture = runInterruptible { ConnectCall(client, entry).invoke() as ConnectFuture }
