/*
 * Tests FleetSshConfigParser on ssh_config files written into a temporary home. It checks which
 * hosts the parser lists and how it resolves a host's effective settings: first value wins,
 * wildcards and negation, Include, quoting, per-key token expansion and path joining. It also
 * covers the ssh -G mode with its fallback to the file, and the notifications raised for a missing
 * include, an invalid host or a writable config. Every test builds its parser through the parser
 * helper, bound to the runBlocking scope.
 */
package fleet.ssh.frontend.mina

import fleet.ssh.frontend.awaitNotification
import fleet.ssh.frontend.testHome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.apache.sshd.common.util.OsUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile

class FleetSshConfigParserTest {
  /**
   * The top-level User comes before every Host, so it applies to all of them. The Match block and
   * the closing Host * block supply values only where no earlier line set one.
   */
  private val config = """
    User everyone
    Host alpha
      HostName %h.example.com
      Port 2200
      IdentityFile ~/.ssh/id_%r_%h_%p
      UserKnownHostsFile ~/.ssh/kh1 ~/.ssh/kh2
      BindAddress 127.0.0.1
      ProxyCommand nc %h %p
      ConnectTimeout 10
    Host beta gamma
      Port 1
    Host *.internal !x.internal
      ForwardAgent yes
    Match host alpha
      User matched
    Host delta
      HostName delta-real
    Host *
      Port 2300
      ConnectTimeout 20
    Include extra.conf
  """

  /**
   * The first argument is always true in these tests. The runBlocking scope becomes the parser's
   * coroutine scope.
   */
  private fun CoroutineScope.parser(home: Path, useOpenssh: Boolean = false) = FleetSshConfigParser(true, useOpenssh, home, this)

  @Test
  fun `lists the plain hosts of the config and of its includes`() = runBlocking {
    val home = testHome("config" to config, "extra.conf" to "Host epsilon\n  HostName eps")
    // Expected: beta gamma, the wildcard pattern and Host * are left out, and epsilon comes from
    // extra.conf through the Include.
    assertEquals(listOf("alpha", "delta", "epsilon"), parser(home).getLatestEntries().map { it.host })
  }

  @Test
  fun `resolves a host from the file, first value winning, then defaults and tokens`() = runBlocking {
    val home = testHome("config" to config)
    val parser = parser(home)
    // Alpha's own Port 2200 beats the 2300 of Host *, and the top-level User everyone beats
    // Match's matched, because the first value read wins.
    val alpha = parser.resolveEffectiveHost("alpha", 0, null)!!
    assertEquals("alpha.example.com", alpha.hostName)
    assertEquals(2200, alpha.port)
    assertEquals("everyone", alpha.username)
    // %r expands to everyone, %h to the already-expanded alpha.example.com and %p to 2200. The
    // leading ~ becomes the test home.
    assertEquals(listOf(home.resolve(".ssh/id_everyone_alpha.example.com_2200").toString()), alpha.identities.toList())
    assertEquals(listOf(home.resolve(".ssh/kh1").toString(), home.resolve(".ssh/kh2").toString()), alpha.userKnownHostsFiles)
    assertEquals(InetSocketAddress("127.0.0.1", 0), alpha.bindAddress)
    assertEquals("nc alpha.example.com 2200", alpha.getProperty(PROXY_COMMAND))
    assertEquals("10", alpha.getProperty(CONNECT_TIMEOUT))

    // other matches only Host *, so it gets port 2300. The username passed as the third argument,
    // "me", wins over the config's User everyone.
    val other = parser.resolveEffectiveHost("other", 0, "me")!!
    assertEquals(listOf("other", "me", 2300), listOf(other.hostName, other.username, other.port))
    assertEquals(listOf("a.internal", "true"), parser.resolveEffectiveHost("a.internal", 22, null)!!.let { listOf(it.hostName, it.getProperty(FORWARD_AGENT)) })
    // !x.internal excludes this host from the *.internal block, so ForwardAgent stays unset.
    assertEquals(null, parser.resolveEffectiveHost("x.internal", 22, null)!!.getProperty(FORWARD_AGENT))
  }

  @Test
  fun `resolves through ssh -G, whose keys are lower case`() = runBlocking {
    val home = testHome()
    // useOpenssh runs ssh -G, so this test needs ssh installed. With an empty config the passed
    // port 2022 carries through, and the user is the current OS user.
    val entry = parser(home, useOpenssh = true).resolveEffectiveHost("resolved.example", 2022, null)!!
    assertEquals(listOf("resolved.example", 2022, OsUtils.getCurrentUser()), listOf(entry.hostName, entry.port, entry.username))
    assertTrue(entry.getProperty("serveraliveinterval") != null, "ssh -G prints every setting")
  }

  @Test
  fun `without any config a host has no entry, and a missing ssh falls back to the file`() = runBlocking {
    val home = testHome()
    // With no config file at all, resolution gives null rather than defaults.
    assertEquals(null, parser(home).resolveEffectiveHost("alpha", 0, null))
    // `-V` makes ssh print its version on stderr instead of a config: a failure, so the file answers.
    assertEquals(7, parser(testHome("config" to "Host *\n  Port 7"), useOpenssh = true).resolveEffectiveHost("-V", 0, null)!!.port)
  }

  @Test
  fun `splits values the way ssh_config does`() = runBlocking {
    val parser = parser(testHome())
    // Double quotes keep spaces, a backslash escapes a space, a single quote inside double quotes
    // is kept, "" yields an empty value, and # ends the line.
    assertEquals(listOf("a", "b c", "d e", "it's", ""), parser.asListConfigValue("""a "b c" d\ e "it's" "" #comment"""))
    // A doubled backslash gives one backslash, and \" gives a literal quote.
    assertEquals(listOf("x\\y", "q\""), parser.asListConfigValue("""x\\y q\""""))
    // A trailing backslash with nothing after it stays as written.
    assertEquals(listOf("""C:\keys\"""), parser.asListConfigValue("""C:\keys\"""))
  }

  @Test
  fun `substitutes every token that a key allows, and only those`() = runBlocking {
    val home = testHome("config" to """
      Host t
        HostName %h-%%-%p
        User u1
        IdentityFile %d/%u/%r/%n/%k/%l/%L/%i/%C
        ProxyCommand go %h %p %r %n %u %%
    """)
    val entry = parser(home).resolveEffectiveHost("t", 0, null)!!
    // %h expands and %% gives %, but %p is not allowed in HostName and stays literal.
    assertEquals("t-%-%p", entry.hostName)
    val local = java.net.InetAddress.getLocalHost().hostName
    // The path has nine tokens. %d is the home, and the last eight parts are %u, %r, %n, %k, %l,
    // %L, %i and %C, which is checked only for its 40-character length.
    val parts = entry.identities.single().split('/').takeLast(8)
    assertEquals(listOf(OsUtils.getCurrentUser(), "u1", "t", "t", local, local.substringBefore('.'),
                        com.sun.security.auth.module.UnixSystem().uid.toString()), parts.take(7))
    assertEquals(40, parts.last().length)
    assertTrue(entry.identities.single().startsWith("$home/"))
    // %u is not allowed in ProxyCommand, so it stays literal. %p gives 22 because resolve got port
    // 0 and no Port line.
    assertEquals("go t-%-%p 22 u1 t %u %", entry.getProperty(PROXY_COMMAND))
  }

  @Test
  fun `reads ForwardAgent and IdentityAgent as flags, sockets or environment names`() = runBlocking {
    val home = testHome("config" to """
      Host yes
        ForwardAgent yes
        IdentityAgent SSH_AUTH_SOCK
      Host sock
        ForwardAgent SSH_AUTH_SOCK
        IdentityAgent ${'$'}HOME
      Host path
        ForwardAgent /tmp/agent.sock
    """)
    val parser = parser(home)
    val yes = parser.resolveEffectiveHost("yes", 0, null)!!
    // ForwardAgent yes reads as "true", while an IdentityAgent that names an environment variable
    // is kept as written.
    assertEquals(listOf("true", "SSH_AUTH_SOCK"), listOf(yes.getProperty(FORWARD_AGENT), yes.getProperty("IdentityAgent")))
    val sock = parser.resolveEffectiveHost("sock", 0, null)!!
    // A ForwardAgent that names an environment variable also reads as "true", and IdentityAgent's
    // $HOME is expanded from the environment.
    assertEquals(listOf("true", System.getenv("HOME")), listOf(sock.getProperty(FORWARD_AGENT), sock.getProperty("IdentityAgent")))
    assertEquals("/tmp/agent.sock", parser.resolveEffectiveHost("path", 0, null)!!.getProperty(FORWARD_AGENT))
    assertThrowsIllegalArgument { parseBoolValue(listOf("maybe")) }
  }

  @Test
  fun `joins path tokens split at a space where such a file exists`() = runBlocking {
    // The value splits at spaces into "~/My", "Docs/known" and "other". The parser rejoins the
    // first two only because that file exists, and it resolves the relative "other" under ~/.ssh.
    val home = testHome("config" to "Host h\n  UserKnownHostsFile ~/My Docs/known other")
    // The file must exist before the parser runs, or the split would stand.
    home.resolve("My Docs").createDirectories().resolve("known").createFile()
    assertEquals(listOf(home.resolve("My Docs/known").toString(), home.resolve(".ssh/other").toString()),
                 parser(home).resolveEffectiveHost("h", 0, null)!!.userKnownHostsFiles)
  }

  @Test
  fun `notifies of a writable config, a missing include and an invalid host`() = runBlocking {
    // "bad[" is an invalid host pattern. The Include names a file that does not exist.
    val home = testHome("config" to "Host ok\nInclude nowhere.conf\nHost bad[\n  Port 1")
    assertEquals(listOf("ok"), parser(home).getLatestEntries().map { it.host })
    assertEquals("SSH config file not found", awaitNotification(home.resolve(".ssh/nowhere.conf").toString()).title)
    assertEquals("Invalid SSH config host", awaitNotification("bad[").title)

    val writable = testHome("config" to "Host open")
    // Expected: a group- and world-writable config is skipped entirely, so no hosts are listed and
    // an "ignored" notice names the home.
    Files.setPosixFilePermissions(writable.resolve(".ssh/config"), PosixFilePermissions.fromString("rw-rw-rw-"))
    assertEquals(emptyList<String>(), parser(writable).getLatestEntries().map { it.host })
    assertEquals("SSH config file ignored", awaitNotification(writable.toString()).title)
  }

  private fun assertThrowsIllegalArgument(block: () -> Unit) {
    org.junit.jupiter.api.assertThrows<IllegalArgumentException>(block)
  }
}
