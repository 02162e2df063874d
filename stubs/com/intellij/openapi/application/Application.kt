// Stand-in for the IDE platform (the host program, not rebuilt): the application with its host thread and exit,
// the starter interface that command lines are handed to, modality states and the home path.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Paths
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.system.exitProcess

class Application : ComponentManager() {
  private val hostThread = Executors.newSingleThreadExecutor { Thread(it, "host").apply { isDaemon = true } }

  // What exit does once the projects are closed; a test may observe it instead of ending the process
  var onExit: (restart: Boolean) -> Unit = { exitProcess(0) }

  fun invokeLater(runnable: Runnable, state: ModalityState) {
    hostThread.execute(runnable)
  }

  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
    val projectManager = ProjectManager.getInstance()
    projectManager.getOpenProjects().forEach(projectManager::closeProject)
    println(if (restart) "Exiting, restart requested" else "Exiting")
    onExit(restart)
  }
}

interface ApplicationStarter {
  fun getCommandName(): String

  fun processExternalCommandLineAsync(args: List<String>, currentDirectory: String?): Future<CliResult>
}

class ModalityState private constructor() {
  companion object {
    @JvmField
    val NON_MODAL = ModalityState()
    private val ANY = ModalityState()

    fun any(): ModalityState = ANY
  }
}

object PathManager {
  // The folder that holds the running jar
  fun getHomePath(): String = Paths.get(PathManager::class.java.protectionDomain.codeSource.location.toURI()).parent.toString()
}
