package io.calrovo.gradle.plugins

import org.gradle.api.Action

/**
 * Hands a configurer function on to Gradle as an Action.
 */
class ConfigureAction<T : Any>(private val configurer: (T) -> Unit) : Action<T> {
  override fun execute(target: T) {
    configurer(target)
  }
}
