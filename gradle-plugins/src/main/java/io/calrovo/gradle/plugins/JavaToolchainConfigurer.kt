package io.calrovo.gradle.plugins

import io.calrovo.gradle.extensions.CalrovoJvmExtension
import org.gradle.api.Action
import org.gradle.jvm.toolchain.JavaToolchainSpec

class JavaToolchainConfigurer(private val ext: CalrovoJvmExtension) : Action<JavaToolchainSpec> {
  override fun execute(toolchain: JavaToolchainSpec) {
    // javaVersion resolves on CalrovoJvmExtension through run, not on the toolchain.
    ext.run { toolchain.languageVersion.set(javaVersion) }
  }
}
