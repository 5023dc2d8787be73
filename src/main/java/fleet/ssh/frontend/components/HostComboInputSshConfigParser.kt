/*
 * Holds an SSH config parser built once for the given path. With a null path, parser stays null
 * and callers get an empty entry list.
 */
package fleet.ssh.frontend.components

import fleet.kernel.plugins.PluginScope
import fleet.ssh.frontend.mina.FleetSshConfigParser
import java.nio.file.Path

class HostComboInputSshConfigParser internal constructor(userPath: Path?, pluginScope: PluginScope) {
    val parser = userPath?.let { path ->
        FleetSshConfigParser(
            true,
            false,
            path,
            pluginScope,
        )
    }
}
