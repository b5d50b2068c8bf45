/*
 * Nested JaCoCo settings whose tool version falls back to VERSION_JACOCO until a build script
 * overrides it.
 */
package io.calrovo.gradle.extensions

import javax.inject.Inject
import org.gradle.api.model.ObjectFactory
import org.gradle.kotlin.dsl.property

@Suppress("UnstableApiUsage")
open class JacocoExtension @Inject constructor(objects: ObjectFactory) {
    val toolVersion = objects.property<String>().convention(VERSION_JACOCO)
}
