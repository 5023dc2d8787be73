/*
 * Builds a ChangeScope action that deletes one host-state entity when applied.
 */
package fleet.ssh.frontend

import com.jetbrains.rhizomedb.ChangeScope

internal fun hostStateDeleter(hostState: SshSupervisorHostStateEntity): ChangeScope.() -> Unit {
  return {
    delete(hostState)
  }
}
