/*
 * Builds the JSON status of the open projects: each project's name, base path and links from
 * UnattendedHostLinkService, serialized with Gson. getStatusJson skips default projects.
 */
package com.jetbrains.rdserver.unattendedHost

import com.google.gson.Gson
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

object UnattendedStatusUtil {
  class ProjectStatus(val projectName: String, val projectPath: String, val joinLink: String?, val clientLink: String?) {
    /**
     * getStatus never sets this, and Gson by default leaves null fields out of the JSON.
     */
    var dateLastOpened: Long? = null
  }

  class Status(val projects: List<ProjectStatus>?) {
    fun toJson(): String = Gson().toJson(this)
  }

  fun getStatus(projects: Array<Project>): Status = Status(projects.map {
    val links = UnattendedHostLinkService.getInstance(it)
    ProjectStatus(it.name, it.basePath, links.joinLink, links.clientLink)
  })

  fun getStatusJson(): String =
    getStatus(ProjectManager.getInstance().getOpenProjects().filter { !it.isDefault }.toTypedArray()).toJson()
}
