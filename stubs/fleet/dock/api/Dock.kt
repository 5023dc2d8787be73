// Stand-in for the host editor's API (fleet.dock.api): descriptors of connected hosts and keychain entries.
package fleet.dock.api

data class ShipDescriptor(val id: String)

data class KeychainKey(val id: String)
