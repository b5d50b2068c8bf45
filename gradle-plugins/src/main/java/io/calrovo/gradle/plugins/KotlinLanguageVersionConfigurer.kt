package io.calrovo.gradle.plugins

import io.calrovo.gradle.extensions.CalrovoJvmExtension
import org.jetbrains.kotlin.gradle.dsl.KotlinJvmCompilerOptions

class KotlinLanguageVersionConfigurer(private val ext: CalrovoJvmExtension) : (KotlinJvmCompilerOptions) -> Unit {

  override operator fun invoke(compilerOptions: KotlinJvmCompilerOptions) {
    // kotlinVersion resolves on CalrovoJvmExtension through run, replacing any language version
    // already set.
    ext.run { compilerOptions.languageVersion.set(kotlinVersion) }
  }
}
