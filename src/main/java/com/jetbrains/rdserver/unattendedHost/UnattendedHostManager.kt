/*
 * Records the address of the server socket bound for each open project's direct client
 * connections, plus an application-wide direct-mode flag. openProjectAndGetDirectAddress binds the
 * socket before opening the project, stores the bound address in the shared map, and ties cleanup
 * to the project's lifetime, so getDirectAddress returns null once the project closes.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.application
import com.jetbrains.rd.platform.util.lifetime
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

class UnattendedHostManager {
  var isDirectMode = false
    private set
  private val directAddresses = ConcurrentHashMap<Project, Pair<InetAddress, Int>>()

  fun setDirectMode() {
    isDirectMode = true
  }

  fun getDirectAddress(project: Project): Pair<InetAddress, Int>? = directAddresses[project]

  class DirectConnectionDetails(val project: Project, val address: Pair<InetAddress, Int>)

  companion object {
    fun getInstance(): UnattendedHostManager = application.getService(UnattendedHostManager::class.java)

    // Binds the socket for direct client connections (loopback and any free port by default) for the project's lifetime
    fun openProjectAndGetDirectAddress(path: String, address: InetAddress?, port: Int?): DirectConnectionDetails {
      // The backlog is 50. With a null port it binds any free port, so the real port is read back
      // from socket.localPort, not from the argument.
      val socket = ServerSocket(port ?: 0, 50, address ?: InetAddress.getLoopbackAddress())
      val project = ProjectManager.getInstance().openProject(Paths.get(path))
      if (project == null) {
        // Closing here frees the port when the path is not a folder, since no lifetime owns the
        // socket yet.
        socket.close()
        throw IllegalArgumentException("Cannot open the project: $path is not a folder")
      }
      val details = DirectConnectionDetails(project, socket.inetAddress to socket.localPort)
      getInstance().directAddresses[project] = details.address
      project.lifetime.onTerminationIfAlive {
        getInstance().directAddresses.remove(project)
        socket.close()
      }
      return details
    }
  }
}
