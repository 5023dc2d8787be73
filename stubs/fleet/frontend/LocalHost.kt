// Stand-in for the host editor's API (fleet.frontend): the local host the editor runs on.
package fleet.frontend

import fleet.api.LocalHost

private val local = LocalHost()

fun localHost(): LocalHost? = local
