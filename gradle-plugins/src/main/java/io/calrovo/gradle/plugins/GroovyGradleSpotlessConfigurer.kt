package io.calrovo.gradle.plugins

import com.diffplug.gradle.spotless.GroovyGradleExtension
import io.calrovo.gradle.extensions.CalrovoJvmExtension
import org.gradle.api.Action

internal class GroovyGradleSpotlessConfigurer(private val ext: CalrovoJvmExtension) : Action<GroovyGradleExtension> {

    override fun execute(groovyGradle: GroovyGradleExtension) {
        groovyGradle.target("**/*.gradle")
        groovyGradle.targetExclude(ext.spotless.excludes)
    }
}
