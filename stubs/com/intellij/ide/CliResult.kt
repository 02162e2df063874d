// Stand-in for the IDE platform (the host program, not rebuilt): the result of a command line handed to a starter.
package com.intellij.ide

class CliResult(val exitCode: Int, val message: String?) {
  companion object {
    @JvmField
    val OK = CliResult(0, null)
  }
}
