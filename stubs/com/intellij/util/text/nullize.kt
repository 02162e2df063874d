// Stand-in for the IDE platform (the host program, not rebuilt): string helpers.
package com.intellij.util.text

fun String?.nullize(nullizeSpaces: Boolean = false): String? =
  if (this == null || (if (nullizeSpaces) isBlank() else isEmpty())) null else this
