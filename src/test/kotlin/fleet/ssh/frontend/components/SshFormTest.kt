/*
 * Renders the SshForm composable in a Compose UI test and checks three behaviours: Show more and
 * Show less toggle the optional fields, the port field carries the Error semantics property for
 * values outside 1 to 65535, and focusing the first text input opens a host picker filled from a
 * temporary ~/.ssh/config. Each test calls showForm first and then works on the form through its
 * text models and its on-screen text. JUnit makes a new instance for each test by default, so the
 * models start empty every time.
 */
package fleet.ssh.frontend.components

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.v2.runComposeUiTest
import fleet.ssh.frontend.testHome
import noria.NoriaContext
import noria.ui.components.TextInputModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class SshFormTest {
  /**
   * The models go to SshForm by position. The tests treat index 0 as the Host text and index 1 as
   * the port text.
   */
  private val fields = List(5) { TextInputModel() }
  private val optionalFields = listOf("Connection name", "Username", "Private key file")

  private fun ComposeUiTest.showForm() = setContent { NoriaContext().SshForm(fields[0], fields[1], fields[2], fields[3], fields[4]) }

  @Test
  fun `Show more shows the three optional fields and Show less hides them`() = runComposeUiTest {
    showForm()
    optionalFields.forEach { onNodeWithText(it).assertDoesNotExist() }
    onNodeWithText("Show more").performClick()
    optionalFields.forEach { onNodeWithText(it).assertExists() }
    onNodeWithText("Show less").performClick()
    optionalFields.forEach { onNodeWithText(it).assertDoesNotExist() }
  }

  @Test
  fun `marks a port that is not a whole number from 1 to 65535`() = runComposeUiTest {
    val invalid = SemanticsMatcher.keyIsDefined(SemanticsProperties.Error)
    showForm()
    // An empty port counts as valid. 65535 is the top of the range, "65536" and "0" each fall one
    // step outside it, and "8o" holds a letter, so it is not a number.
    listOf("" to true, "65535" to true, "65536" to false, "0" to false, "8o" to false).forEach { (port, valid) ->
      fields[1].state.update { it.replace(port) }
      // Without waiting for idle, the assert could run before recomposition sets or clears the
      // Error property.
      waitForIdle()
      if (valid) onNode(invalid).assertDoesNotExist() else onNode(invalid).assertExists()
    }
  }

  @Test
  fun `the host picker lists the config's hosts and a click fills Host`() = runComposeUiTest {
    // Of these entries, only alpha and delta name a single host without a wildcard. The test
    // expects alpha in the picker and not beta, which shares its line with gamma.
    testHome("config" to "Host alpha\nHost beta gamma\nHost *.wild\nHost delta")
    showForm()
    onNodeWithText("All hosts").assertDoesNotExist()
    fun openPicker() {
      onAllNodes(hasSetTextAction())[0].requestFocus()
      // delta is the last plain host in the config, so once it appears the whole list has loaded.
      waitUntil(timeoutMillis = 5000) { onAllNodesWithText("delta").fetchSemanticsNodes().isNotEmpty() }
    }
    openPicker()
    listOf("Recent", "All hosts", "alpha").forEach { onNodeWithText(it).assertExists() }
    onNodeWithText("beta").assertDoesNotExist()
    // Clicking the "All hosts" entry must leave Host empty. Only clicking a host name fills it, as
    // the delta click below shows.
    onNodeWithText("All hosts").performClick()
    assertEquals("", fields[0].state.value.text)
    openPicker()
    onNodeWithText("delta").performClick()
    assertEquals("delta", fields[0].state.value.text)
  }
}
