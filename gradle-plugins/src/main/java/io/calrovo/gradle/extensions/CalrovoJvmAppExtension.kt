/*
 * Describes a JVM application through lazy properties that have no conventions. Each value stays
 * absent until a build script sets it, and the list and map properties start empty.
 */
package io.calrovo.gradle.extensions

import javax.inject.Inject
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.kotlin.dsl.listProperty
import org.gradle.kotlin.dsl.mapProperty
import org.gradle.kotlin.dsl.property

open class CalrovoJvmAppExtension @Inject constructor(objects: ObjectFactory) {
    /**
     * Calling get on this or mainClass before they are set throws, because no default exists.
     */
    val name: Property<String> = objects.property<String>()
    val mainClass: Property<String> = objects.property<String>()
    val defaultJvmArgs: ListProperty<String> = objects.listProperty<String>()
    val localEnvVars: MapProperty<String, String> = objects.mapProperty<String, String>()
}
