// Stand-in for the host editor's UI toolkit (noria.ui.components): a text field's model, backed by Compose state.
package noria.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import noria.model.components.TextInputData

class TextInputModel(text: String = "") {
  val state = State(TextInputData(text))

  class State(initial: TextInputData) {
    var value by mutableStateOf(initial)
      private set

    fun update(f: (TextInputData) -> TextInputData) {
      value = f(value)
    }
  }
}
