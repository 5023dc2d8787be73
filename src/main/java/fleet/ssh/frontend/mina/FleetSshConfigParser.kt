/*
 * Reads the user's OpenSSH client config and its Include files into FleetHostConfigEntry sections,
 * and resolves the effective settings for one host. FleetSshConfigParser keeps the last parse in a
 * volatile cache and reparses only when the watcher on the main config file reports a change.
 * resolveEffectiveHost first tries `ssh -G` when OpenSSH use is enabled, then falls back to the
 * cached sections. It fills in defaults and then substitutes `%` tokens. Each value passes through
 * asListConfigValue for quoting, then through environment lookup and path handling, and problems
 * are reported as notifications through saga.
 */
package fleet.ssh.frontend.mina

import fleet.api.Os
import fleet.api.getEnvironment
import fleet.api.getExitCode
import fleet.api.isWindows
import fleet.api.readAllBytes
import fleet.frontend.localHost
import fleet.kernel.saga
import fleet.ssh.frontend.createSshNotification
import fleet.util.async.catching
import com.sun.security.auth.module.UnixSystem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import org.apache.sshd.client.config.hosts.HostPatternsHolder
import org.apache.sshd.common.SshConstants
import org.apache.sshd.common.util.OsUtils
import org.apache.sshd.common.util.io.ModifiableFileWatcher
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.absolutePathString
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import kotlin.io.path.readLines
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

/**
 * For these keys, a first value written as `$NAME` or `${NAME}` is replaced by that variable from
 * the local host's environment.
 */
internal val POSSIBLE_ENVIRONMENT_KEYS: Set<String> = setOf("IdentityAgent", FORWARD_AGENT)

/**
 * Path keys whose values stay a list of separate paths, repaired by guessValidPaths; every other
 * path key is joined into one path.
 */
internal val PATH_LIST_KEYS: Set<String> = setOf(USER_KNOWN_HOSTS_FILE, GLOBAL_KNOWN_HOSTS_FILE)

/**
 * Only values of these keys are made absolute by asAbsolutePath; values of other keys are returned
 * as plain tokens.
 */
internal val CHECK_FOR_PATHS_KEYS: Set<String> = setOf(
  USER_KNOWN_HOSTS_FILE,
  GLOBAL_KNOWN_HOSTS_FILE,
  INCLUDE,
  "IdentityAgent",
  FORWARD_AGENT,
  "IdentityFile",
)

/**
 * Each key is paired with the token letters it accepts. Every string holds `%`, so `%%` becomes
 * `%` for every key.
 */
internal val KEYS_WITH_TOKENS: List<Pair<String, String>> = listOf(
  "HostName" to "%h",
  PROXY_COMMAND to "%hnpr",
  "ProxyJump" to "%hnpr",
  "IdentityFile" to "%CLdhklnprui",
  "IdentityAgent" to "%CLdhklnprui",
  USER_KNOWN_HOSTS_FILE to "%CLdhklnprui",
)

/**
 * With a split limit of 2, only the first separator counts: "Port = 22" gives "Port" and " 22",
 * and the value is trimmed later. "Port=22" gives "Port" and "22".
 */
internal val CONFIG_DELIMITER: Regex = Regex("[ \t]*[= \t]")

/**
 * If the parser throws, the failure is logged and a notification is started in coroutineScope, and
 * default is returned.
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
  // "+" is removed first, then the text is cut wherever a non-digit is followed by a digit:
  // "1h30m" becomes "1h" and "30m". Empty input throws from last().
  val indivDurations = rawValue
    .replace("+", "")
    .split("(?=\\d)(?<=\\D)".toRegex())
    .map {
      // The last character picks the unit, and bare digits mean seconds: "90" is 90 s and "2w" is
      // 14 days.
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
  // split always returns at least one part, so reduce has an element: "1h30m" sums to 90 minutes.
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
  // The regex "%." always matches two characters, so index 1 is the letter after `%`.
  val token = match.value[1]
  // A letter the key does not allow stays literal: "%u" inside HostName is left unchanged.
  if (token !in tokens) return match.value
  // Lazy, so the local host name is looked up only for `l`, `L` and `C`.
  val localHost by lazy { InetAddress.getLocalHost().hostName }
  // For `C`, the local host name, host name, port and user are concatenated and hashed with SHA-1.
  // The digest is printed as 40 lowercase hex characters.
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

/**
 * Only parseSshConfig uses this, for a missing Include target. A missing main config raises no
 * notification.
 */
internal suspend fun missingConfigSaga(path: Path) =
  createSshNotification("SSH config file not found", "Included file `$path` does not exist.", true)

internal suspend fun badPermissionsSaga(path: Path, problem: Map.Entry<String, Any>) =
  createSshNotification("SSH config file ignored", "File `$path` has bad access permissions: ${problem.key}.", true)

/**
 * The message names the user's `.ssh` directory rather than the file that holds the section.
 */
internal suspend fun invalidHostSaga(parser: FleetSshConfigParser, rawValue: String) =
  createSshNotification("Invalid SSH config host",
                        "Host patterns `$rawValue` in `${parser.userHomePath.resolve(".ssh")}` are not valid; the section is ignored.", true)

/**
 * In strict mode, files with bad permissions are skipped. useOpenssh lets resolveEffectiveHost ask
 * the `ssh` binary for the resolved config.
 */
class FleetSshConfigParser(
  private val strict: Boolean,
  private val useOpenssh: Boolean,
  internal val userHomePath: Path,
  private val coroutineScope: CoroutineScope,
) {
  private val configPath = userHomePath.resolve(".ssh/config")
  // The watcher is built on the main config path alone. Its reload check drives refreshConfig.
  private val watcher = ModifiableFileWatcher(configPath)

  /**
   * Thread-safe.
   */
  @Volatile
  private var lastParsedConfig: List<FleetHostConfigEntry>? = null

  // Refreshes, then by default flattens included sections and drops entries that are not single
  // literal host names. "Host db" is kept, while "Host web-*" and "Host a b" are dropped. Without
  // a cache, the result is empty.
  suspend fun getLatestEntries(onlyActualHosts: Boolean = true, includeConditional: Boolean = true): List<FleetHostConfigEntry> {
    refreshConfig()
    return lastParsedConfig?.let {
      when {
        onlyActualHosts -> {
          (if (includeConditional) it.flatMap(::traverseConditional) else it).filterNot { host ->
            host.patterns.size > 1 || host.host.isNullOrBlank() || "*" in host.host || "!" in host.host || "?" in host.host
          }
        }
        else -> it
      }
    } ?: emptyList()
  }

  suspend fun resolveEffectiveHost(host: String, port: Int, username: String?): FleetHostConfigEntry? {
    // Any exception from the `ssh` route is logged and turns into null, so the parsed config is
    // used instead.
    val openSshEntry = if (useOpenssh) {
      catching {
        val config = tryResolveConfigViaSshCommand(host, port)
        if (config == null) return@catching null
        parseEffectiveOpenSshConfig(host, port, config)
      }.onFailure { e ->
        logger.error(e, "Failed to resolve SSH config via `ssh` command")
      }.getOrNull()
    } else null

    // The `ssh -G` result is already resolved, so it forms a single section. Otherwise every
    // cached section matching the host is used.
    val section =
      if (openSshEntry != null) listOf(openSshEntry)
      else {
        refreshConfig()
        lastParsedConfig?.let { FleetHostConfigEntry.findMatchingEntries(host, it) }
      }

    if (!section.isNullOrEmpty()) {
      // The caller's username and port are set first. Then each section is folded in by collate,
      // in list order.
      val resolved = FleetHostConfigEntry().apply {
        this.username = username
        this.port = port
        section.forEach(::collate)
      }
      // Fallbacks apply only to values still blank: the requested host, the current OS user, and
      // port 22 when the port is below 1.
      if (resolved.hostName.isNullOrBlank()) {
        resolved.hostName = host
      }
      if (resolved.username.isNullOrBlank()) {
        resolved.username = OsUtils.getCurrentUser()
      }
      if (resolved.port < 1) {
        resolved.port = SshConstants.DEFAULT_PORT
      }
      // Substitution runs after the defaults, so `%h`, `%p` and `%r` see the final values.
      substituteTokens(resolved, host)
      return resolved
    }

    return null
  }

  private suspend fun refreshConfig() {
    // The watcher check touches the file system, so it runs on the IO dispatcher.
    if (!withContext(Dispatchers.IO) { watcher.checkReloadRequired() }) return

    // A failed parse leaves the cache null, so getLatestEntries returns an empty list.
    lastParsedConfig = catching {
      parseSshConfig()
    }.onFailure {
      logger.error(it, "Failed to load SSH config")
    }.getOrNull()

    // Reload attributes are updated even after a failure, so a broken file is not parsed again
    // until it changes.
    watcher.updateReloadAttributes()
  }

  // Called recursively for Include. There, parent is the section that holds the Include line, and
  // the sections found are returned to be attached under it.
  private suspend fun parseSshConfig(path: Path = configPath, parent: FleetHostConfigEntry? = null): List<FleetHostConfigEntry> {
    if (Files.notExists(path)) {
      logger.warn("File `$path` does not exist.")
      if (path != configPath) {
        saga(coroutineScope) {
          missingConfigSaga(path)
        }
      }
      return emptyList()
    }
    // A permission problem makes the whole file contribute nothing, and no exception is raised.
    if (strict) {
      withContext(Dispatchers.IO) {
        ModifiableFileWatcher.validateStrictConfigFilePermissions(path)
      }?.let { problem ->
        logger.warn("File `$path` has bad access permissions: ${problem.key}.")
        saga(coroutineScope) {
          badPermissionsSaga(path, problem)
        }
        // No throwing: the file is simply ignored
        return emptyList()
      }
    }

    val result = mutableListOf<FleetHostConfigEntry>()
    // Lines before the first Host go into an implicit all-hosts section. In an included file, they
    // go into the parent section instead.
    var currentSection: FleetHostConfigEntry? = parent ?: FleetHostConfigEntry().apply { setHost(listOf(HostPatternsHolder.ALL_HOSTS_PATTERN)) }
    fun saveEntry() {
      currentSection?.let { prevSection ->
        if (prevSection != parent) result += prevSection
      }
      // A null section makes the following properties be dropped until the next Host line.
      currentSection = null
    }

    withContext(Dispatchers.IO) {
      path.readLines()
    }.asSequence().map(String::trim).filterNot(String::isEmpty).forEach { line ->
      val (rawProperty, rawValue) = parseRawConfigProperty(line) ?: return@forEach
      when {
        // Invalid patterns give a null section, so every line of that section is skipped.
        rawProperty.equals("Host", true) -> {
          saveEntry()
          currentSection = try {
            FleetHostConfigEntry().apply { setHost(asListConfigValue(rawValue)) }
          }
          catch (ex: IllegalArgumentException) {
            logger.warn(ex, "Invalid host patterns: `$rawValue`.")
            saga(coroutineScope) {
              invalidHostSaga(this@FleetSshConfigParser, rawValue)
            }
            null
          }
        }
        // Match blocks are not evaluated, so their properties are discarded.
        rawProperty.equals("Match", true) -> {
          saveEntry()
        }
        else -> {
          currentSection?.let { section ->
            when {
              rawProperty.equals("Include", true) -> {
                // Include is not in PATH_LIST_KEYS, so its tokens arrive joined into one absolute
                // path. The included file's sections become conditionalEntries of the current
                // section and are flattened later by traverseConditional.
                section.conditionalEntries = section.conditionalEntries + parseConfigPropertyValue(rawValue, rawProperty).flatMap { includePath ->
                  parseSshConfig(path = Path.of(includePath), parent = section)
                }
              }
              else -> {
                section.processProperty(rawProperty, parseConfigPropertyValue(rawValue, rawProperty))
              }
            }
          }
        }
      }
    }

    // Flushes the last open section.
    saveEntry()

    return result
  }

  private suspend fun tryResolveConfigViaSshCommand(host: String, port: Int): List<String>? {
    val stdout = Channel<Byte>()
    val stderr = Channel<Byte>()
    // `-G` makes ssh print the resolved config without connecting. For port 2222 the arguments are
    // "-p 2222 -T -G host"; a port of 0 or less drops `-p`. A local host is required, because of
    // `!!`.
    val execResult = localHost()!!.exec.exec(
      executable = "ssh",
      args = listOfNotNull(
        "-p".takeIf { port > 0 },
        port.takeIf { it > 0 }?.toString(),
        "-T",
        "-G",
        host
      ),
      workingDir = userHomePath.absolutePathString(),
      stdout = stdout,
      stderr = stderr
    )

    val exitCode =
      execResult.getOrNull()?.exitCode?.await()?.let { getExitCode(it) }

    // A missing exit code, a nonzero one, or any byte already waiting on stderr makes the caller
    // use the parsed config.
    if (exitCode != 0 || stderr.tryReceive().isSuccess) {
      logger.warn("Resolving SSH config via `ssh` command failed with exit code $exitCode.")
      return null
    }

    return stdout.readAllBytes().decodeToString().lines()
  }

  // Host lines are only checked against the target, on the given port and on port 22. Match or
  // Include throw, and that failure is caught in resolveEffectiveHost.
  private suspend fun parseEffectiveOpenSshConfig(host: String, port: Int, lines: List<String>): FleetHostConfigEntry {
    val currentSection = FleetHostConfigEntry()
    lines.asSequence().map(String::trim).filterNot(String::isEmpty).forEach { line ->
      val (rawProperty, rawValue) = parseRawConfigProperty(line) ?: return@forEach
      when {
        rawProperty.equals("Host", true) -> {
          val parsedPattern = HostPatternsHolder.parsePatterns(rawValue)
          if (!HostPatternsHolder.isHostMatch(host, port, parsedPattern) && !HostPatternsHolder.isHostMatch(host, SshConstants.DEFAULT_PORT, parsedPattern)) {
            logger.warn("Resolved SSH config via `ssh` command contains unexpected host entry: $rawValue. Host: $host, Port: $port.")
          }
        }
        rawProperty.equals("Match", true) || rawProperty.equals("Include", true) -> {
          error("Encountered unexpected config property '${rawProperty}' in resolved OpenSSH configuration")
        }
        else -> {
          val value = parseConfigPropertyValue(rawValue, rawProperty, guessForPaths = true)
          currentSection.processProperty(rawProperty, value)
        }
      }
    }
    return currentSection
  }

  // Returns null for lines whose key is empty or starts with `#`. Quotes are removed from the key,
  // and a key without a value gets "".
  private fun parseRawConfigProperty(line: String): Pair<String, String>? {
    val split = CONFIG_DELIMITER.split(line, 2)
    val rawProperty = split[0].replace("\"", "")

    return if (rawProperty.isNotEmpty() && rawProperty[0] != '#') {
      val rawValue = if (split.size > 1) split[1].trim() else ""
      rawProperty to rawValue
    } else null
  }

  private suspend fun parseConfigPropertyValue(value: String, propertyName: String, guessForPaths: Boolean = true): List<String> {
    // ProxyCommand is kept verbatim as one token, so its quotes and spaces reach the shell
    // unchanged.
    if (propertyName.equals("ProxyCommand", true)) return listOf(value)
    var valueTokens = asListConfigValue(value)

    if (POSSIBLE_ENVIRONMENT_KEYS.any { it.equals(propertyName, ignoreCase = true) }) {
      valueTokens.firstOrNull()
        ?.takeIf { it.startsWith("$") }
        ?.let {
          localHost()?.exec?.getEnvironment()?.let { envList ->
            envList[valueTokens[0].drop(1).removeSurrounding("{", "}")]?.let {
              valueTokens = listOf(it)
            }
          }
        }
    }

    if (CHECK_FOR_PATHS_KEYS.none { it.equals(propertyName, ignoreCase = true) }) {
      return valueTokens
    }

    // Single-path keys are rejoined with spaces: IdentityFile tokens "My" and "Key" become "My
    // Key".
    if (PATH_LIST_KEYS.none { it.equals(propertyName, ignoreCase = true) }) {
      valueTokens = listOf(valueTokens.joinToString(" "))
    } else if (guessForPaths) {
      valueTokens = guessValidPaths(valueTokens)
    }

    // yes/no values become "true"/"false", and a literal SSH_AUTH_SOCK becomes "true". Any other
    // single value falls through and is treated as a path.
    if (valueTokens.size == 1 && propertyName.equals("ForwardAgent", ignoreCase = true)) {
      catching { parseBoolValue(valueTokens) }
        .getOrNull()
        ?.let { return listOf(it.toString()) }
      if (valueTokens[0] == "SSH_AUTH_SOCK") {
        return listOf(true.toString())
      }
    }
    else if (valueTokens.size == 1 && propertyName.equals("IdentityAgent", ignoreCase = true)) {
      // The literal SSH_AUTH_SOCK is kept, so it is not made absolute.
      if (valueTokens[0] == "SSH_AUTH_SOCK") {
        return valueTokens
      }
    }

    return valueTokens.map(::asAbsolutePath)
  }

  private fun asAbsolutePath(value: String): String =
    when {
      // Examples: "~/.ssh/id" becomes home/.ssh/id. On Windows, "/c/keys/id" becomes "c:\keys/id".
      // A relative "id_rsa" resolves to home/.ssh/id_rsa, and absolute paths stay as they are.
      value.startsWith('~') -> userHomePath.resolve(value.substringAfter('/')).toString()
      isWindows(Os.local()) && value.length > 2 && value[0] == '/' && value[2] == '/' ->
        value[1].toString() + ':' + '\\' + value.substring(3)
      else -> Path.of(value).takeIf { !it.isAbsolute }?.let { userHomePath.resolve(".ssh").resolve(it).toString() } ?: value
    }

  // Splits a value into tokens, honouring quotes, backslash escapes and trailing `#` comments. `a
  // "b c" d\ e # x` gives "a", "b c" and "d e".
  internal fun asListConfigValue(value: String): List<String> {
    val result = mutableListOf<String>()
    val valueBuilder = StringBuilder()
    var escapeNext = false
    var currentQuote: Char? = null

    val addToken = {
      if (valueBuilder.isNotEmpty()) {
        result.add(valueBuilder.toString())
        valueBuilder.clear()
      }
    }

    // A pending backslash that escapes nothing is kept literally
    fun processEscape() {
      if (escapeNext) {
        valueBuilder.append('\\')
        escapeNext = false
      }
    }

    loop@ for (currentChar: Char in value) {
      when {
        // Inside quotes, or after a backslash, whitespace and `#` are literal. Otherwise they end
        // the token, and `#` also ends the value.
        currentChar.isWhitespace() || currentChar == '#' -> when {
          currentQuote != null -> {
            processEscape()
            valueBuilder.append(currentChar)
          }
          escapeNext -> {
            valueBuilder.append(currentChar)
            escapeNext = false
          }
          else -> {
            addToken()
            if (currentChar == '#') break@loop // A comment char started, no remaining value
          }
        }
        currentChar == '"' || currentChar == '\'' -> {
          when {
            escapeNext -> {
              valueBuilder.append(currentChar)
              escapeNext = false
            }
            currentQuote == null -> {
              currentQuote = currentChar
            }
            // A closing quote always emits a token, so `""` yields an empty string.
            currentQuote == currentChar -> {
              currentQuote = null
              result.add(valueBuilder.toString())
              valueBuilder.clear()
            }
            else -> {
              valueBuilder.append(currentChar)
            }
          }
        }
        // Two backslashes give one literal backslash. A single backslash only arms the escape for
        // the next character.
        currentChar == '\\' -> {
          if (escapeNext) {
            valueBuilder.append(currentChar)
          }
          escapeNext = !escapeNext
        }
        else -> {
          processEscape()
          valueBuilder.append(currentChar)
        }
      }
    }

    // A trailing lone backslash is kept literally. The content of an unclosed quote is still
    // emitted.
    processEscape()
    addToken()

    return result
  }

  /**
   * Replaces `%` tokens in the properties that support them.
   */
  private fun substituteTokens(entry: FleetHostConfigEntry, initialHostName: String) {
    // ProxyCommand, ProxyJump and IdentityAgent are reached through the property map, and only
    // when set.
    KEYS_WITH_TOKENS.forEach { (key, tokens) ->
      when (key) {
        "HostName" -> {
          // Here `%h` means the requested name: "HostName %h.example.com" for host "db" becomes
          // "db.example.com".
          entry.hostName = substitute(initialHostName, entry, tokens, entry.hostName, useInitialForHost = true)
        }
        "IdentityFile" -> {
          entry.identities = entry.identities.map { substitute(initialHostName, entry, tokens, it) }
        }
        "UserKnownHostsFile" -> {
          entry.userKnownHostsFiles = entry.userKnownHostsFiles.map { substitute(initialHostName, entry, tokens, it) }
        }
        else -> {
          if (entry.getProperty(key) != null) {
            entry.setProperty(key, substitute(initialHostName, entry, tokens, entry.getProperty(key)))
          }
        }
      }
    }
  }

  // Matches are taken left to right without overlap, so "%%h" yields "%h" and not the host name.
  private fun substitute(
    initialHostName: String,
    setValue: FleetHostConfigEntry,
    tokens: String,
    value: String,
    useInitialForHost: Boolean = false,
  ): String = Regex("%.").replace(value) { substituteResult(it, useInitialForHost, initialHostName, setValue, tokens) }

  // Rejoins paths that contain spaces. For ["~/My", "Keys/known"], when home/"My Keys" exists and
  // home/My is not a regular file, the result is one path "…/My Keys/known".
  private fun guessValidPaths(list: List<String>): List<String> {
    if (list.isEmpty()) return emptyList()

    val result = mutableListOf<String>()
    val queue = list.toMutableList()
    var path = asAbsolutePath(queue.removeFirst())

    while (queue.isNotEmpty()) {
      val segment = queue.removeFirst()
      try {
        val pathInstance = Path.of(path)
        if (!pathInstance.isRegularFile() && pathInstance.parent?.resolve(pathInstance.fileName.toString() + " " + segment.substringBefore(File.separatorChar))?.exists() == true) {
          path = "$path $segment"
          continue
        }
      }
      catch (_: InvalidPathException) {
      }
      result.add(path)
      path = asAbsolutePath(segment)
    }
    result.add(path)
    return result
  }

  private fun traverseConditional(entry: FleetHostConfigEntry): List<FleetHostConfigEntry> {
    // Depth-first: each entry comes before the entries from its includes.
    return listOf(entry) + entry.conditionalEntries.flatMap(::traverseConditional)
  }
}
