/*
 * Builds an SSH connection form: host and port sit side by side in one row, while the connection
 * name, username and private key file fields appear only after the user expands the form. The only
 * state the form keeps is the expand toggle. Each field is bound to one of the TextInputModel
 * parameters.
 */
package fleet.ssh.frontend.components

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import noria.NoriaContext
import noria.ui.components.TextInputModel
import noria.ui.core.boundary

/**
 * Hint text for every field the user may leave empty; the Host field has none.
 */
private val Placeholder = "Optional"

@Composable
fun NoriaContext.SshForm(
  hostname: TextInputModel,
  port: TextInputModel,
  displayName: TextInputModel,
  username: TextInputModel,
  identityFile: TextInputModel,
  modifier: Modifier = Modifier,
) {
  boundary {
    // The form starts collapsed, and remember keeps the user's choice across recompositions.
    var isMoreVisible by remember { mutableStateOf(false) }

    Form(modifier.focusGroup()) {
      // Host and port split the row 70/30 by weight, with 16dp between them.
      Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        FormElement(
          label = "Host",
          modifier = Modifier.weight(0.7f),
        ) {
          HostComboInput(hostname)
        }
        FormElement(
          label = "Port",
          modifier = Modifier.weight(0.3f),
        ) {
          // The port's validity is checked again each time this content recomposes.
          PortInput(
            port,
            placeholder = Placeholder,
            isValid = isValidPort(port),
          )
        }
      }

      // These three fields exist in the form only while it is expanded.
      if (isMoreVisible) {
        FormElement(
          label = "Connection name",
        ) {
          TextInput(displayName, placeholder = Placeholder)
        }

        FormElement(
          label = "Username",
        ) {
          TextInput(username, placeholder = Placeholder)
        }

        FormElement(
          label = "Private key file",
        ) {
          FileInput(identityFile, placeholder = Placeholder)
        }
      }

      // The toggle passes back the new visibility, and storing it recomposes the form to show or
      // hide the fields above.
      ShowMore(isMoreVisible) { visible ->
        isMoreVisible = visible
      }
    }
  }
}
