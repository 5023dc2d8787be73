/*
 * Serializable request carrying SSH connection arguments, which are encoded through a custom
 * serializer.
 */
package fleet.ssh.frontend

import kotlinx.serialization.Serializable

@Serializable
data class OpenSshRequest(
  @Serializable(with = SshConnectionArgumentsSerializer::class)
  val connectionArguments: SshConnectionArguments,
)
