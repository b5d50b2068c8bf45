package io.calrovo.gradle.extensions

import javax.inject.Inject
import org.gradle.api.model.ObjectFactory
import org.gradle.kotlin.dsl.property

@Suppress("UnstableApiUsage")
open class CheckstyleExtension @Inject constructor(objects: ObjectFactory) {
    val toolVersion = objects.property<String>().convention(VERSION_CHECKSTYLE)
}
