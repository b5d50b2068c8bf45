/*
 * Finds the project's BasePluginExtension through the old convention API, using reflection, and
 * returns null when there is no getConvention method or it returns null.
 */
package io.calrovo.gradle.plugins

import org.gradle.api.Project
import org.gradle.api.plugins.BasePluginExtension
import org.gradle.internal.Factory

class BasePluginFinder(private val target: Project) : Factory<Any?> {
  @Suppress("DEPRECATION")
  override fun create(): Any? {
    // The method is matched by name only, and the first public match wins.
    return target::class.java.methods.firstOrNull { it.name == "getConvention" }?.let { getConvention ->
      getConvention.invoke(target)?.let { convention ->
        convention::class.java.getMethod("findPlugin", Class::class.java)
          .invoke(convention, BasePluginExtension::class.java)
      }
    }
  }
}
