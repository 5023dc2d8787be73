/*
 * Compose building blocks for the connection form: a padded column, labelled elements, a
 * single-line text field bound to a TextInputModel with an optional placeholder and an invalid
 * state, a port field, a path field with a file dialog, and a show more toggle. Text fields read
 * their text from the model's state and write each edit back through it.
 */
package fleet.ssh.frontend.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import noria.ClosureContext
import noria.ui.components.TextInputModel
import noria.ui.events.HandlerScope
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/**
 * These are opaque ARGB colours; SelectedColor is also used by the host picker rows.
 */
internal val SelectedColor = Color(0xFFCCE0FF)
private val LinkColor = Color(0xFF2F65CA)
private val InvalidColor = Color(0xFFD32F2F)

@Composable
fun Form(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
  Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)

@Composable
fun FormElement(label: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) =
  Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
    BasicText(label)
    content()
  }

/**
 * The field keeps no local text, so it always shows the model. When isValid is false, the border
 * turns InvalidColor and the field carries an error for accessibility services.
 */
@Composable
fun TextInput(model: TextInputModel, modifier: Modifier = Modifier, placeholder: String? = null, isValid: Boolean = true) =
  BasicTextField(
    model.state.value.text,
    { text -> model.state.update { it.replace(text) } },
    modifier.fillMaxWidth().border(1.dp, if (isValid) Color.Gray else InvalidColor).padding(6.dp)
      .semantics { if (!isValid) error("Invalid value") },
    singleLine = true,
    decorationBox = { field ->
      Box {
        // The placeholder sits in the same box as the field and shows only while the text is
        // empty.
        if (model.state.value.text.isEmpty() && placeholder != null) BasicText(placeholder, style = TextStyle(color = Color.Gray))
        field()
      }
    },
  )

/**
 * Validity comes from the caller, for example from isValidPort, under which "080" passes while
 * "+80", "0" and "70000" fail.
 */
@Composable
fun PortInput(model: TextInputModel, placeholder: String, isValid: Boolean) = TextInput(model, placeholder = placeholder, isValid = isValid)

/**
 * A port is valid when it is empty or a whole number from 1 to 65535.
 */
fun isValidPort(model: TextInputModel): Boolean =
  model.state.value.text.let { it.isEmpty() || it.all(Char::isDigit) && it.toIntOrNull() in 1..65535 }

/**
 * A path field with a button that picks the file in a file dialog.
 */
@Composable
fun FileInput(model: TextInputModel, placeholder: String) = Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
  // The text field takes all the width the button leaves.
  TextInput(model, Modifier.weight(1f), placeholder)
  BasicText("Browse…", Modifier.border(1.dp, Color.Gray).clickable {
    // A FileDialog is modal, so making it visible blocks here until the user closes it.
    val dialog = FileDialog(null as Frame?, "Private key file").apply {
      directory = File(System.getProperty("user.home"), ".ssh").path
      isVisible = true
    }
    // The file is null when the dialog is cancelled, which leaves the text unchanged; otherwise
    // the chosen directory and name form the path.
    dialog.file?.let { file -> model.state.update { it.replace(File(dialog.directory, file).path) } }
  }.padding(6.dp))
}

@Composable
fun ShowMore(isMoreVisible: Boolean, onClick: ClosureContext.(Boolean) -> Unit) {
  // The handler keeps the flag as it was at this composition and gets a fresh HandlerScope on each
  // click.
  val click = ShowMoreClick(onClick, isMoreVisible)
  BasicText(if (isMoreVisible) "Show less" else "Show more", Modifier.clickable { click(HandlerScope()) },
            style = TextStyle(color = LinkColor))
}
