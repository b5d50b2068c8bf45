package io.calrovo.gradle.plugins

import com.diffplug.gradle.spotless.KotlinGradleExtension
import io.calrovo.gradle.extensions.CalrovoJvmExtension
import org.gradle.api.Action

/**
 * Configures the Gradle plugin "com.diffplug.spotless" for Kotlin Gradle files.
 */
internal class KotlinGradleSpotlessConfigurer(
    private val ext: CalrovoJvmExtension
) : Action<KotlinGradleExtension> {

    override fun execute(kotlinGradle: KotlinGradleExtension) {
        kotlinGradle.target("**/*.gradle.kts")
        kotlinGradle.targetExclude(ext.spotless.excludes)
    }
}
