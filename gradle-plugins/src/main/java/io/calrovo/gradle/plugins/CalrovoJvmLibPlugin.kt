/*
 * Applies the shared jvm plugin and then Gradle's java-library plugin to a project, adding no
 * settings of its own.
 */
package io.calrovo.gradle.plugins

import org.gradle.api.Plugin
import org.gradle.api.Project

class CalrovoJvmLibPlugin : Plugin<Project> {
  override fun apply(target: Project) {
    target.configurePlugins()
  }
}

const val PLUGIN_ID_JVM_LIB = "io.calrovo.gradle.jvm.lib"

private fun Project.configurePlugins() {
  with(pluginManager) {
    apply(CalrovoJvmPlugin::class.java)
    apply("java-library")
  }
}
