/*
 * Nested PMD settings. The tool version falls back to VERSION_PMD, while ruleFiles has no default
 * and stays absent until set.
 */
package io.calrovo.gradle.extensions

import javax.inject.Inject
import org.gradle.api.file.FileCollection
import org.gradle.api.model.ObjectFactory
import org.gradle.kotlin.dsl.property

@Suppress("UnstableApiUsage")
open class PmdExtension @Inject constructor(objects: ObjectFactory) {
    val toolVersion = objects.property<String>().convention(VERSION_PMD)
    val ruleFiles = objects.property<FileCollection>()
}
