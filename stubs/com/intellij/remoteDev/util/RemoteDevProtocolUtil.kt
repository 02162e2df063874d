// Stand-in for the IDE platform (the host program, not rebuilt): the links a client follows to join over SSH.
package com.intellij.remoteDev.util

import java.net.URLEncoder

object RemoteDevProtocolUtil {
  fun createHttpUrl(params: String): String = "http://localhost/remote-dev#$params"

  fun createGatewayUrl(params: String): String = "remote-dev://connect#$params"
}

class SshLinkConnectionDetails(
  private val idePath: String,
  private val projectPath: String,
  private val host: String,
  private val port: Int,
  private val user: String,
) {
  fun toParams(): String =
    listOf("type" to "ssh", "host" to host, "port" to port, "user" to user, "projectPath" to projectPath, "idePath" to idePath)
      .joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value.toString(), Charsets.UTF_8) }
}
