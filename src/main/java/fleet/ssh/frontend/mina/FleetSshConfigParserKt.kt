package fleet.ssh.frontend.mina

import fleet.kernel.saga
import fleet.ssh.frontend.createSshNotification
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import com.sun.security.auth.module.UnixSystem
import kotlinx.coroutines.CoroutineScope
import org.apache.sshd.common.util.OsUtils
import java.net.InetAddress
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

private const val USER_KNOWN_HOSTS_FILE: String = "UserKnownHostsFile"

private const val GLOBAL_KNOWN_HOSTS_FILE: String = "GlobalKnownHostsFile"

private const val INCLUDE: String = "Include"

private const val ADD_KEYS_TO_AGENT: String = "AddKeysToAgent"

public const val HOST_KEY_ALIAS: String = "HostKeyAlias"

public const val PROXY_COMMAND: String = "ProxyCommand"

public const val NO_HOST_AUTHENTICATION_FOR_LOCALHOST: String = "NoHostAuthenticationForLocalhost"

public const val HOSTBASED_AUTHENTICATION: String = "HostbasedAuthentication"

public const val STRICT_HOST_KEY_CHECKING: String = "StrictHostKeyChecking"

public const val CONNECT_TIMEOUT: String = "ConnectTimeout"

public const val FORWARD_AGENT: String = "ForwardAgent"

internal val POSSIBLE_ENVIRONMENT_KEYS: Set<String> = setOf("IdentityAgent", FORWARD_AGENT)

internal val PATH_LIST_KEYS: Set<String> = setOf(USER_KNOWN_HOSTS_FILE, GLOBAL_KNOWN_HOSTS_FILE)

internal val CHECK_FOR_PATHS_KEYS: Set<String> = setOf(
  USER_KNOWN_HOSTS_FILE,
  GLOBAL_KNOWN_HOSTS_FILE,
  INCLUDE,
  "IdentityAgent",
  FORWARD_AGENT,
  "IdentityFile",
)

internal val KEYS_WITH_TOKENS: List<Pair<String, String>> = listOf(
  "HostName" to "%h",
  PROXY_COMMAND to "%hnpr",
  "ProxyJump" to "%hnpr",
  "IdentityFile" to "%CLdhklnprui",
  "IdentityAgent" to "%CLdhklnprui",
  USER_KNOWN_HOSTS_FILE to "%CLdhklnprui",
)

/**
 * This matches optional blanks followed by one '=', space or tab, so "Key value" and "Key=value"
 * both separate.
 */
internal val CONFIG_DELIMITER: Regex = Regex("[ \t]*[= \t]")

/**
 * Any exception from the parser is logged and shown as a notification, and the default is returned
 * instead of the error propagating.
 */
internal inline fun <T> safePropertyParse(name: String, rawValue: String, default: T, coroutineScope: CoroutineScope, parser: (String) -> T): T {
  return runCatching { parser(rawValue) }
    .onFailure {
      logger.warn(it, "Failed to parse property $name with value `$rawValue`. Falling back to default.")
      saga(coroutineScope) {
        createSshNotification("Invalid SSH config property", "Failed to parse property $name with value `$rawValue`. Falling back to default.", true)
      }
    }
    .getOrDefault(default)
}

// Parses values like "1h30m": the input is split between a non-digit and the following digit,
// and each part is converted using its trailing unit (seconds when there is none).
internal fun parseSshConfigDuration(rawValue: String): Duration {
  // "+" is removed and the value is split wherever a digit follows a non-digit, so "1h30m" becomes
  // "1h" and "30m", and "1h30m" gives 90 minutes. An empty value throws on last().
  val indivDurations = rawValue
    .replace("+", "")
    .split("(?=\\d)(?<=\\D)".toRegex())
    .map {
      // The last character picks the unit and is dropped before toInt(). A part with no unit
      // counts as seconds.
      when (it.last()) {
        's', 'S' -> it.dropLast(1).toInt().seconds
        'm', 'M' -> it.dropLast(1).toInt().minutes
        'h', 'H' -> it.dropLast(1).toInt().hours
        'd', 'D' -> it.dropLast(1).toInt().days
        'w', 'W' -> (it.dropLast(1).toInt() * 7).days
        in '0'..'9' -> it.toInt().seconds
        else -> error("Unexpected time qualifier: ${it.last()}")
      }
        .takeIf { !it.isNegative() && !it.isInfinite() } ?: error("Invalid time duration: $it")
    }
  // split() always returns at least one part, so reduce() has an element to start from.
  return indivDurations.reduce { acc, duration -> acc + duration }
}

/**
 * Parses an ssh_config flag: yes/true or no/false, whatever the case; anything else throws.
 */
internal fun parseBoolValue(tokens: List<String>): Boolean =
  when (tokens.singleOrNull()?.lowercase()) {
    "yes", "true" -> true
    "no", "false" -> false
    else -> throw IllegalArgumentException("Not a yes/no value: $tokens")
  }

/**
 * The value of one `%` token as ssh_config(5) defines it. Tokens that the key does not allow stay
 * as they are.
 */
internal fun substituteResult(
  match: MatchResult,
  useInitialForHost: Boolean,
  initialHostName: String,
  entry: FleetHostConfigEntry,
  tokens: String,
): String {
  val token = match.value[1]
  if (token !in tokens) return match.value
  val localHost by lazy { InetAddress.getLocalHost().hostName }
  return when (token) {
    '%' -> "%"
    'h' -> if (useInitialForHost) initialHostName else entry.hostName
    'n' -> initialHostName
    'p' -> entry.port.toString()
    'r' -> entry.username
    'u' -> OsUtils.getCurrentUser()
    'd' -> System.getProperty("user.home")
    'l' -> localHost
    'L' -> localHost.substringBefore('.')
    'k' -> entry.getProperty(HOST_KEY_ALIAS) ?: initialHostName
    'i' -> UnixSystem().uid.toString()
    'C' -> MessageDigest.getInstance("SHA-1").digest("$localHost${entry.hostName}${entry.port}${entry.username}".toByteArray())
      .joinToString("") { "%02x".format(it) }
    else -> match.value
  }
}

internal suspend fun missingConfigSaga(path: Path) =
  createSshNotification("SSH config file not found", "Included file `$path` does not exist.", true)

internal suspend fun badPermissionsSaga(path: Path, problem: Map.Entry<String, Any>) =
  createSshNotification("SSH config file ignored", "File `$path` has bad access permissions: ${problem.key}.", true)

internal suspend fun invalidHostSaga(parser: FleetSshConfigParser, rawValue: String) =
  createSshNotification("Invalid SSH config host",
                        "Host patterns `$rawValue` in `${parser.userHomePath.resolve(".ssh")}` are not valid; the section is ignored.", true)
