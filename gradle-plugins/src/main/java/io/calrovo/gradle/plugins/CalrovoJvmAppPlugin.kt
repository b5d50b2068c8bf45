package io.calrovo.gradle.plugins

import io.calrovo.gradle.extensions.CalrovoJvmAppExtension
import io.calrovo.gradle.extensions.CalrovoJvmExtension
import io.calrovo.gradle.extensions.EXT_NAME_JVM
import io.calrovo.gradle.extensions.EXT_NAME_JVM_APP
import io.calrovo.gradle.extensions.createNested
import io.calrovo.gradle.maybeCreate
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaApplication
import org.gradle.api.tasks.JavaExec
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.named

class CalrovoJvmAppPlugin : Plugin<Project> {
  override fun apply(target: Project) {
    // The jvm plugin, applied next by configurePlugins, finds this same calrovo extension.
    val calrovo = target.extensions.maybeCreate<CalrovoJvmExtension>(EXT_NAME_JVM)
    target.configurePlugins(calrovo.createNested<CalrovoJvmAppExtension>(EXT_NAME_JVM_APP))
  }
}

const val PLUGIN_ID_JVM_APP = "io.calrovo.gradle.jvm.app"

private fun Project.configurePlugins(ext: CalrovoJvmAppExtension) {
  with(pluginManager) {
    apply(CalrovoJvmPlugin::class.java)
    apply("application")
  }

  configure<JavaApplication> {
    mainClass.set(ext.mainClass)
  }
  // The JVM args and name are plain values on the application, so they are read once the build
  // script has set them.
  afterEvaluate {
    configure<JavaApplication> {
      applicationDefaultJvmArgs = ext.defaultJvmArgs.get()
      if (ext.name.isPresent) {
        applicationName = ext.name.get()
      }
    }
  }

  tasks.named<JavaExec>("run") {
    environment(ext.localEnvVars.get())
  }
}
