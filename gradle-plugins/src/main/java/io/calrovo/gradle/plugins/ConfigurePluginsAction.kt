/*
 * Sets the archives name through ArchivesNameConfigurer, taking the base extension by the first of
 * three routes that works: lookup by type, then the convention plugin, then extensions.configure.
 */
package io.calrovo.gradle.plugins

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.plugins.BasePluginExtension
import org.gradle.internal.deprecation.DeprecationLogger

object ConfigurePluginsAction : Action<Project> {
  override fun execute(project: Project) {
    val archivesNameConfigurer = ArchivesNameConfigurer(project)
    val basePluginExtensionType = BasePluginExtensionType()

    // If findByType gives null, the block after the elvis operator runs instead.
    project.extensions.findByType(basePluginExtensionType)?.let {
      archivesNameConfigurer(it)
    } ?: run {
      val basePluginFinder = BasePluginFinder(project)
      // Deprecation logging is turned off while the finder calls the deprecated convention API.
      val plugin = DeprecationLogger.whileDisabled(basePluginFinder)
      if (plugin != null) {
        archivesNameConfigurer(plugin as BasePluginExtension)
      } else {
        // This is reached only when both lookups come back empty.
        project.extensions.configure(basePluginExtensionType, ConfigureAction(archivesNameConfigurer))
      }
    }
  }
}
