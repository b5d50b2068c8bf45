package io.calrovo.gradle.plugins

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.plugins.BasePluginExtension
import org.gradle.internal.deprecation.DeprecationLogger

object ConfigurePluginsAction : Action<Project> {
  override fun execute(afterEvaluate: Project) {
    val archivesNameConfigurer = ArchivesNameConfigurer(afterEvaluate)
    val basePluginExtensionType = BasePluginExtensionType()

    // Use the registered extension first. Otherwise fall back to the convention plugin, looked up
    // with deprecation warnings disabled.
    afterEvaluate.extensions.findByType(basePluginExtensionType)?.let {
      archivesNameConfigurer.invoke(it)
    } ?: run {
      val findPlugin = BasePluginFinder(afterEvaluate)
      val plugin = DeprecationLogger.whileDisabled(findPlugin)
      if (plugin != null) {
        findPlugin.create()
        archivesNameConfigurer.invoke(plugin as BasePluginExtension)
      } else {
        // If neither is found, configure by type; this throws when no matching extension exists.
        afterEvaluate.extensions.configure(basePluginExtensionType, ConfigureAction(archivesNameConfigurer))
      }
    }
  }
}
