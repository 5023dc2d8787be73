package fleet.ssh.frontend

import fleet.frontend.notifications.Notification
import fleet.frontend.notifications.Notifications

/**
 * Shows an SSH notification in the editor.
 */
fun createSshNotification(title: String, text: String, isError: Boolean) {
  Notifications.show(Notification(title, text, isError))
}
