// Stand-in for the IDE platform (the host program, not rebuilt): a project's lifetime, which ends when the project closes.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project

class Lifetime {
  private val actions = ArrayList<() -> Unit>()
  private var alive = true

  @Synchronized
  fun onTerminationIfAlive(action: () -> Unit) {
    if (alive) actions += action
  }

  @Synchronized
  fun terminate() {
    alive = false
    actions.asReversed().forEach { it() }
    actions.clear()
  }
}

val Project.lifetime: Lifetime get() = getService(Lifetime::class.java)
