/*
 * Exits the application when run, and requests a restart only if the request carried a non-empty
 * value for the restart parameter.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.util.application

internal class UnattendedHostStatusHandlerProcess2(private val parameters: Map<String, List<String>>) : Runnable {
  override fun run() {
    // The flags passed are force, exit confirmed and restart.
    application.exit(true, true, !parameters[RESTART_PARAMETER].isNullOrEmpty())
  }

  companion object {
    private val PAD = intArrayOf(118, 41, 14, 7, 51, 75, 44)

    // parameter name, kept encrypted
    private val RESTART_PARAMETER: String = run {
      val chars = "0xIGf\rl".toCharArray()
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (52 xor PAD[i % 7])).toChar()
      }
      String(chars).intern()
    }
  }
}
