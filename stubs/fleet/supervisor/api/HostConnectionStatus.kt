// Stand-in for the host editor's API (fleet.supervisor.api): the states of a host connection.
package fleet.supervisor.api

sealed interface HostConnectionStatus {
  data object Connecting : HostConnectionStatus
  data object Connected : HostConnectionStatus
  data object Disconnected : HostConnectionStatus
}
