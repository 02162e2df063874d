// Stand-in for the IDE platform (the host program, not rebuilt): application and project services, created on first use.
package com.intellij.openapi.components

import java.util.concurrent.ConcurrentHashMap

open class ComponentManager {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.computeIfAbsent(serviceClass) { it.getDeclaredConstructor().newInstance() })
}
