/*
 * Turns each tunnel port into an address, e.g. 2222 becoming "localhost:2222".
 */
package fleet.ssh.frontend

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun tunnelAddressFlow(tunnelPorts: Flow<Int>): Flow<String> =
  tunnelPorts.map { port -> "localhost:$port" }
