package io.calrovo.gradle.plugins

import com.diffplug.gradle.spotless.KotlinExtension
import io.calrovo.gradle.extensions.CalrovoJvmExtension
import org.gradle.api.Action

internal class KotlinSpotlessConfigurer(private val ext: CalrovoJvmExtension) : Action<KotlinExtension> {
    override fun execute(extension: KotlinExtension) {
        extension.target("**/*.kt")
        extension.targetExclude(ext.spotless.excludes)
        extension.licenseHeader(LICENSE_HEADER).updateYearWithLatest(true)
        val config = extension.ktlint(ext.ktlintVersion.get())
        config.editorConfigOverride(
            mapOf(
                "ktlint_code_style" to "ktlint_official",
                "indent_size" to 2,
                "max_line_length" to 150,
                "ij_kotlin_packages_to_use_import_on_demand" to "unset",
            ),
        )
    }
}
