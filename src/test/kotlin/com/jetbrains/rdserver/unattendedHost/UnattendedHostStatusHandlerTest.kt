/*
 * Checks the /host/status handler over a real loopback HTTP server. Access is granted only with a
 * token matching the UNATTENDED_STATUS_TOKEN property. A request with exit=1 and restart=1 closes
 * the projects, removes the host-status file but keeps the host-status-tmp file, and reports the
 * restart to application.onExit.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.idea.runCommand
import com.intellij.idea.startBuiltInServer
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.application
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class UnattendedHostStatusHandlerTest {
  @TempDir
  lateinit var dir: Path

  @AfterEach
  fun closeProjects() = ProjectManager.getInstance().run { getOpenProjects().forEach(::closeProject) }

  private fun get(port: Int, query: String): HttpResponse<String> = HttpClient.newHttpClient().send(
    HttpRequest.newBuilder(URI("http://127.0.0.1:$port/host/status?$query")).build(), HttpResponse.BodyHandlers.ofString())

  private fun startServer(token: String?): Int {
    // Clearing the property covers the no-token case, in which even the formerly valid token is
    // refused.
    if (token == null) System.clearProperty("UNATTENDED_STATUS_TOKEN") else System.setProperty("UNATTENDED_STATUS_TOKEN", token)
    // Port 0 lets the server pick a free port, which is returned for building the request URLs.
    return startBuiltInServer(0)
  }

  @Test
  fun `status answers the open projects for the right token only`() {
    val port = startServer("secret")
    assertEquals(0, runCommand(listOf("unattendedHost", dir.toString())).exitCode)
    val status = get(port, "token=secret")
    assertEquals(200, status.statusCode())
    assertTrue(status.body().contains("\"projectPath\":\"$dir\"") && status.body().contains("\"joinLink\":"), status.body())
    assertEquals(403, get(port, "token=wrong").statusCode())
    assertEquals(403, get(port, "").statusCode())
    assertEquals(403, get(startServer(null), "token=secret").statusCode())
  }

  @Test
  fun `exit closes the projects and asks for a restart`() {
    System.setProperty("java.io.tmpdir", dir.toString())
    val port = startServer("secret")
    assertEquals(0, runCommand(listOf("unattendedHost", dir.toString())).exitCode)
    val statusFile = dir.resolve("host-status").resolve(ProcessHandle.current().pid().toString())
    assertTrue(Files.exists(statusFile))
    val restart = CompletableFuture<Boolean>()
    // Replaces the default exitProcess so the test survives the exit and can see the restart flag.
    application.onExit = { restart.complete(it) }
    assertEquals(200, get(port, "token=secret&exit=1&restart=1").statusCode())
    // Waits up to ten seconds for onExit; get throws on timeout, which fails the test.
    assertTrue(restart.get(10, TimeUnit.SECONDS))
    assertEquals(0, ProjectManager.getInstance().getOpenProjects().size)
    // The per-process status file is removed on exit, while its copy under host-status-tmp stays.
    assertFalse(Files.exists(statusFile))
    assertTrue(Files.exists(dir.resolve("host-status-tmp").resolve(ProcessHandle.current().pid().toString())))
  }
}
