// Stand-in for the IDE platform (the host program, not rebuilt): the log, written to standard error.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  fun info(message: String) = log("INFO", message, null)

  fun warn(message: String?, t: Throwable? = null) = log("WARN", message, t)

  fun error(t: Throwable) = log("ERROR", t.message, t)

  fun error(message: String, t: Throwable) = log("ERROR", message, t)

  private fun log(level: String, message: String?, t: Throwable?) {
    System.err.println("$level - $category - $message")
    t?.printStackTrace()
  }
}
