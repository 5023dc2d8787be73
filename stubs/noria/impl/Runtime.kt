// Stand-in for the host editor's UI toolkit (noria.impl): scopes that key what is drawn inside them.
package noria.impl

import noria.NoriaContext

object Runtime {
  fun enterScope(context: NoriaContext, id: Int) = context.scopes.addLast(id)

  fun exitScope(context: NoriaContext) {
    context.scopes.removeLast()
  }
}
