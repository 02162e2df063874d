package com.jetbrains.rdserver.n

class t {
  object T {
    // The prefix of the host's HTTP paths
    fun n(): String = "/host"
  }
}
