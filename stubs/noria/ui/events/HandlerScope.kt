// Stand-in for the host editor's UI toolkit (noria.ui.events): where an event handler runs.
package noria.ui.events

import noria.ClosureContext

class HandlerScope : ClosureContext()
