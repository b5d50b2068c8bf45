/*
 * Passes three KSP arguments: incremental processing turned on, the project's group, and the
 * project's name.
 */
package io.calrovo.gradle.plugins

import com.google.devtools.ksp.gradle.KspExtension
import org.gradle.api.Project

class KspArgsConfigurer(private val project: Project) : (KspExtension) -> Unit {

  override operator fun invoke(extension: KspExtension) {
    extension.run {
      arg("micronaut.processing.incremental", "true")
      // The provider reads the group when the argument resolves, but the name on the next line is
      // read at once.
      arg("micronaut.processing.group", project.provider { project.group.toString() })
      arg("micronaut.processing.module", project.name)
    }
  }
}
