// Stand-in for the host editor's UI toolkit (noria.model.components): the content of a text field.
package noria.model.components

data class TextInputData(val text: String) {
  fun replace(text: String): TextInputData = TextInputData(text)
}
