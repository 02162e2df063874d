/*
 * Provides shared command-line support for the unattended host starters: the option set, help
 * output that yields a failing result, the direct tcp link built from UnattendedHostManager's
 * recorded address, the framed printout of the links, and the local host name and user name.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Options
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class OptionWithError(val value: String, val error: String? = null)

fun buildNoLobbyStarterCliOptions(): Options = Options()
  .addOption(null, "help", false, "Print this help")
  .addOption("p", true, "Port for direct client connections (any free port when omitted)")
  .addOption("l", true, "Address for direct client connections (loopback when omitted)")
  .addOption(null, "ssh-link-host", true, "Host in the SSH links (this machine's host name when omitted)")
  .addOption(null, "ssh-link-user", true, "User in the SSH links (the current user when omitted)")
  .addOption(null, "ssh-link-port", true, "Port in the SSH links (22 when omitted)")

abstract class UnattendedHostStarterBase : ApplicationStarter {
  protected val logger = Logger(javaClass.simpleName)

  /**
   * Prints the message and the usage line, then returns an already completed future with exit code
   * 1 that carries the message, so a caller can return it directly.
   */
  protected fun printHelpAndExitWithError(message: String, options: Options): Future<CliResult> {
    println(message)
    HelpFormatter().printHelp(UnattendedHostNoLobbyStarter.cliPrefix + UnattendedHostNoLobbyStarter.commandName + " <project folder>", options)
    return CompletableFuture.completedFuture(CliResult(1, message))
  }

  protected fun remoteDevDirectLink(project: Project): String? {
    val manager = UnattendedHostManager.getInstance()
    if (!manager.isDirectMode) return null
    val (host, port) = manager.getDirectAddress(project) ?: return null
    return "tcp://${host.hostAddress}:$port"
  }

  protected fun prettyPrintLinks(directLink: String, joinLink: String, clientLink: String, warnings: List<String>) {
    val frame = "*".repeat(80)
    println(frame)
    println("Direct link: $directLink")
    println("Join link: $joinLink")
    println("Client link: $clientLink")
    warnings.forEach { println("Warning: $it") }
    println(frame)
  }

  /**
   * An unresolvable local host is rethrown as IllegalStateException, keeping the message and the
   * cause.
   */
  protected fun getSshHostAddress(): String = try {
    InetAddress.getLocalHost().hostName
  }
  catch (e: UnknownHostException) {
    throw IllegalStateException(e.message, e)
  }

  /**
   * Fails with IllegalStateException when the user.name system property is absent.
   */
  protected fun getUserName(): String = checkNotNull(System.getProperty("user.name")) { "user.name is not set" }
}
