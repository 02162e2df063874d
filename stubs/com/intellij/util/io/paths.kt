// Stand-in for the IDE platform (the host program, not rebuilt): file helpers.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

// Creates the missing parent folders too
fun Path.createFile(): Path {
  Files.createDirectories(parent)
  return Files.createFile(this)
}

fun Path.write(text: String): Path = Files.writeString(this, text)
