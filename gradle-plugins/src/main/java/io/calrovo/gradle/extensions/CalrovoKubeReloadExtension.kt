/*
 * Names the Kubernetes deployment and container to target. Both properties lack defaults and stay
 * absent until set.
 */
package io.calrovo.gradle.extensions

import javax.inject.Inject
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.kotlin.dsl.property

open class CalrovoKubeReloadExtension @Inject constructor(objects: ObjectFactory) {
    val deployment: Property<String> = objects.property<String>()
    val container: Property<String> = objects.property<String>()
}
