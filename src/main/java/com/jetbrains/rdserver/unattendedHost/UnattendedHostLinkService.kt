/*
 * Holds one project's join and client links as a per-project service; saveLinks replaces both
 * together, and both read null until it runs.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.Project

class UnattendedHostLinkService {
  var joinLink: String? = null
    private set
  var clientLink: String? = null
    private set

  fun saveLinks(joinLink: String, clientLink: String) {
    this.joinLink = joinLink
    this.clientLink = clientLink
  }

  companion object {
    fun getInstance(project: Project): UnattendedHostLinkService = project.getService(UnattendedHostLinkService::class.java)
  }
}
