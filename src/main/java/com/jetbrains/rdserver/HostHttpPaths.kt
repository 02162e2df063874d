package com.jetbrains.rdserver

object HostHttpPaths {
  // The prefix of the host's HTTP paths
  fun prefix(): String = "/host"
}
