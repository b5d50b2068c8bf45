/*
 * Looks up KspExtension by reflection through the project's convention object, and gives null when
 * that API is absent or returns nothing.
 */
package io.calrovo.gradle.plugins

import com.google.devtools.ksp.gradle.KspExtension
import org.gradle.api.Project
import org.gradle.internal.Factory

class KspPluginFinder(private val target: Project) : Factory<Any?> {
  @Suppress("DEPRECATION")
  override fun create(): Any? {
    return target::class.java.methods.firstOrNull { it.name == "getConvention" }?.let { getConvention ->
      getConvention.invoke(target)?.let { convention ->
        convention::class.java.getMethod("findPlugin", Class::class.java)
          .invoke(convention, KspExtension::class.java)
      }
    }
  }
}
