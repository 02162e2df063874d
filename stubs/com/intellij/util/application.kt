// Stand-in for the IDE platform (the host program, not rebuilt): the one application of the process.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application = Application()
