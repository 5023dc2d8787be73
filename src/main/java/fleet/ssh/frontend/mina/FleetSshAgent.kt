/*
 * Holds a lazily created logger shared by this package's SSH agent code.
 */
package fleet.ssh.frontend.mina

import fleet.util.logging.KLoggers

internal val logger by lazy { KLoggers.logger() }
