package io.calrovo.gradle.plugins

import com.diffplug.gradle.spotless.FormatExtension
import io.calrovo.gradle.extensions.CalrovoJvmExtension
import org.gradle.api.Action

internal class FormatSpotlessConfigurer(private val ext: CalrovoJvmExtension) : Action<FormatExtension> {

    @Suppress("UnstableApiUsage")
    override fun execute(format: FormatExtension) {
        format.target("**/*.yaml", "**/*.yml", "**/*.json")
        format.targetExclude(ext.spotless.excludes)
        format.prettier()
    }
}
