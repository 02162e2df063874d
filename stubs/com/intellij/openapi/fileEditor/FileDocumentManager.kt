// Stand-in for the IDE platform (the host program, not rebuilt): the stand-in has no editors, so no document is unsaved.
package com.intellij.openapi.fileEditor

import com.intellij.util.application

class FileDocumentManager {
  fun saveAllDocuments() {}

  companion object {
    fun getInstance(): FileDocumentManager = application.getService(FileDocumentManager::class.java)
  }
}
