package io.calrovo.gradle.plugins

import io.calrovo.gradle.extensions.CalrovoJvmAppExtension
import org.gradle.api.Project
import org.gradle.api.plugins.JavaApplication
import org.gradle.api.tasks.JavaExec
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.named

const val PLUGIN_ID_JVM_APP = "io.calrovo.gradle.jvm.app"

private fun Project.configurePlugins(ext: CalrovoJvmAppExtension) {
  with(pluginManager) {
    apply(CalrovoJvmPlugin::class.java)
    apply("application")
  }

  configure<JavaApplication> {
    mainClass.set(ext.mainClass)
    // Both values are read with get() when this runs, so later changes to the extension's settings
    // are not picked up.
    applicationDefaultJvmArgs = ext.defaultJvmArgs.get()
  }

  tasks.named<JavaExec>("run") {
    environment(ext.localEnvVars.get())
  }
}
