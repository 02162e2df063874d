// Stand-in for the IDE platform (the host program, not rebuilt): projects are folders, opened and closed by the manager.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.util.application
import com.jetbrains.rd.platform.util.lifetime
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class Project(val name: String, val basePath: String) : ComponentManager() {
  val isDefault = false
}

class ProjectManager {
  private val openProjects = CopyOnWriteArrayList<Project>()

  fun getOpenProjects(): Array<Project> = openProjects.toTypedArray()

  // Null when the path is no folder
  fun openProject(path: Path): Project? {
    val folder = path.toAbsolutePath().normalize()
    if (!Files.isDirectory(folder)) return null
    return Project(folder.fileName.toString(), folder.toString()).also(openProjects::add)
  }

  fun closeProject(project: Project) {
    if (openProjects.remove(project)) project.lifetime.terminate()
  }

  companion object {
    fun getInstance(): ProjectManager = application.getService(ProjectManager::class.java)
  }
}
