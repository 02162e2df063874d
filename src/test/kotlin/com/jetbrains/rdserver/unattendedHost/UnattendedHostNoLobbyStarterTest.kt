/*
 * Drives the unattendedHost command in-process through runCommand against temporary folders. The
 * first test captures standard output, checks the status files written under java.io.tmpdir and
 * connects to the direct port. The second checks each argument error and that a second start is
 * refused. Open projects are closed after each test so the next one starts clean.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.idea.runCommand
import com.intellij.openapi.project.ProjectManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path

class UnattendedHostNoLobbyStarterTest {
  @TempDir
  lateinit var dir: Path

  @AfterEach
  fun closeProjects() = ProjectManager.getInstance().run { getOpenProjects().forEach(::closeProject) }

  @Test
  fun `starts a host for a folder and writes its status`() {
    // Points java.io.tmpdir at the temp folder so the host-status files land where the test reads
    // them.
    System.setProperty("java.io.tmpdir", dir.toString())
    val project = Files.createDirectory(dir.resolve("demo"))
    val out = ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(PrintStream(out, true))
    val result = try {
      runCommand(listOf("unattendedHost", project.toString(), "--ssh-link-host", "box", "--ssh-link-user", "ann", "--ssh-link-port", "2022"))
    }
    finally {
      // Restored in finally so that a failing command does not leave System.out captured.
      System.setOut(stdout)
    }
    assertEquals(0, result.exitCode)
    val pid = ProcessHandle.current().pid()
    assertTrue(out.toString().contains("Process started: $pid"))
    for (folder in listOf("host-status", "host-status-tmp")) {
      val json = Files.readString(dir.resolve(folder).resolve(pid.toString()))
      assertTrue(json.contains("\"projectPath\":\"$project\"") && json.contains("host\\u003dbox\\u0026port\\u003d2022\\u0026user\\u003dann"), json)
      assertTrue(json.contains("\"dateLastOpened\":"))
    }
    val port = UnattendedHostManager.getInstance().getDirectAddress(ProjectManager.getInstance().getOpenProjects().single())!!.second
    // Connecting shows that the socket is bound and listening.
    Socket("127.0.0.1", port).close()
  }

  @Test
  fun `help and argument errors fail with their message`() {
    val folder = dir.toString()
    for ((args, message) in listOf(listOf("--help") to "Help requested", listOf("--nope", folder) to "Wrong arguments",
                                   listOf<String>() to "Project path is missing", listOf(folder, folder) to "Too many arguments",
                                   listOf(dir.resolve("missing").toString()) to "Cannot open the project: ")) {
      val result = runCommand(listOf("unattendedHost") + args)
      assertTrue(result.exitCode != 0 && result.message!!.startsWith(message), "$args: ${result.message}")
    }
    assertEquals(0, runCommand(listOf("unattendedHost", folder)).exitCode)
    // A second start must fail with exit code 2 while the first project is still open.
    val again = runCommand(listOf("unattendedHost", folder))
    assertEquals(2, again.exitCode)
    assertEquals("Projects are already open; close them first", again.message)
  }
}
