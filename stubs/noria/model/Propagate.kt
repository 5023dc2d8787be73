// Stand-in for the host editor's UI toolkit (noria.model): whether an event goes on to other handlers.
package noria.model

enum class Propagate { STOP }
