// Stand-in for the host editor's API (fleet.frontend.notifications): its notification area, printing what it shows.
package fleet.frontend.notifications

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

data class Notification(val title: String, val text: String, val isError: Boolean)

object Notifications {
  private val shownFlow = MutableStateFlow<List<Notification>>(emptyList())

  /** Every notification shown in this run, oldest first. */
  val shown: StateFlow<List<Notification>> get() = shownFlow

  fun show(notification: Notification) {
    shownFlow.update { it + notification }
    System.err.println("[${if (notification.isError) "error" else "info"}] ${notification.title}: ${notification.text}")
  }
}
