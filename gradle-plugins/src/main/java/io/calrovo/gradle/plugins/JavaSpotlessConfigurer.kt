package io.calrovo.gradle.plugins

import com.diffplug.gradle.spotless.JavaExtension
import io.calrovo.gradle.extensions.CalrovoJvmExtension
import org.gradle.api.Action
import org.gradle.api.Project

internal class JavaSpotlessConfigurer(private val ext: CalrovoJvmExtension, private val project: Project) :
    Action<JavaExtension> {

    @Suppress("UnstableApiUsage")
    override fun execute(extension: JavaExtension) {
        extension.target("**/*.java")
        extension.targetExclude(ext.spotless.excludes)
        extension.importOrder()
        val config = extension.eclipse("4.21")
        // The config file path is resolved against the root project, so every subproject shares
        // one formatter file.
        config.configFile(project.rootProject.file(ext.spotless.configFileJava))
        extension
            .licenseHeader(LICENSE_HEADER)
            .updateYearWithLatest(true)
        extension.removeUnusedImports()
        extension.trimTrailingWhitespace()
    }
}
