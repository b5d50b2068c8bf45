/*
 * Copies the Jacoco tool version from the jacoco settings into JacocoPluginExtension; get() reads
 * it right away and throws if it is unset.
 */
package io.calrovo.gradle.plugins

import io.calrovo.gradle.extensions.CalrovoJvmExtension
import org.gradle.testing.jacoco.plugins.JacocoPluginExtension

class JacocoToolVersionConfigurer(private val ext: CalrovoJvmExtension) : (JacocoPluginExtension) -> Unit {

  override operator fun invoke(extension: JacocoPluginExtension) {
    ext.run {
      extension.toolVersion = jacoco.toolVersion.get()
    }
  }
}
