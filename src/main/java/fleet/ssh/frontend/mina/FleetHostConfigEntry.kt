package fleet.ssh.frontend.mina

import org.apache.sshd.client.config.hosts.HostConfigEntry
import java.net.InetSocketAddress
import java.net.SocketAddress

/**
 * A config section that also keeps the sections of the files it includes, the known hosts files
 * and the bind address. Like every other value, these two keep the first one set.
 */
class FleetHostConfigEntry : HostConfigEntry() {
  var conditionalEntries: List<FleetHostConfigEntry> = emptyList()
  var userKnownHostsFiles: List<String> = emptyList()
  var bindAddress: SocketAddress? = null

  override fun processProperty(name: String, valsList: Collection<String>) {
    when {
      name.equals("UserKnownHostsFile", true) -> if (userKnownHostsFiles.isEmpty()) userKnownHostsFiles = valsList.toList()
      name.equals("BindAddress", true) -> if (bindAddress == null) bindAddress = InetSocketAddress(valsList.single(), 0)
      else -> super.processProperty(name, valsList)
    }
  }

  override fun collate(other: HostConfigEntry) {
    if (other is FleetHostConfigEntry) {
      if (userKnownHostsFiles.isEmpty()) userKnownHostsFiles = other.userKnownHostsFiles
      if (bindAddress == null) bindAddress = other.bindAddress
    }
    super.collate(other)
  }

  companion object {
    /**
     * The sections that match the host, in file order; the sections included from a matching
     * section follow it.
     */
    fun findMatchingEntries(host: String, entries: Collection<FleetHostConfigEntry>): Collection<FleetHostConfigEntry> =
      entries.filter { it.isHostMatch(host, 0) }.flatMap { listOf(it) + findMatchingEntries(host, it.conditionalEntries) }
  }
}
