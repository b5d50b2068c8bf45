/*
 * Sets archivesName to the group and name joined by a hyphen, so group a.b with name core gives
 * a.b-core.
 */
package io.calrovo.gradle.plugins

import org.gradle.api.Project
import org.gradle.api.plugins.BasePluginExtension

class ArchivesNameConfigurer(private val project: Project) : (BasePluginExtension) -> Unit {

  override operator fun invoke(extension: BasePluginExtension) {
    project.run {
      extension.archivesName.set("${group}-${name}")
    }
  }
}
