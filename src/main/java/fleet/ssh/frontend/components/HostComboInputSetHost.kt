/*
 * Text-input transform that calls replace with the host string captured at construction and
 * returns the result.
 */
package fleet.ssh.frontend.components

import noria.model.components.TextInputData

internal class HostComboInputSetHost(
    private val host: String,
) : (TextInputData) -> TextInputData {
    override fun invoke(textInput: TextInputData): TextInputData = textInput.replace(host)
}
