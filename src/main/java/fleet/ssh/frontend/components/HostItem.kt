package fleet.ssh.frontend.components

/**
 * A row of the host picker. Only host rows have a name; choosing a header does nothing.
 */
sealed interface HostItem {
  val name: String?

  class Header(val title: String) : HostItem {
    override val name: String? get() = null
  }

  class Host(override val name: String) : HostItem

  class Recent(override val name: String) : HostItem
}
