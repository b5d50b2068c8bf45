/*
 * Holds the SpotBugs build settings as Gradle properties: two tool versions with default
 * conventions and an initially empty list of suppression filters, which build scripts can override
 * before the plugin reads them.
 */
package io.calrovo.gradle.extensions

import javax.inject.Inject
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

open class SpotBugsExtension
/**
 * Gradle supplies the ObjectFactory when it instantiates this extension, and the class stays open
 * so Gradle can generate its decorated subclass.
 */
@Inject
constructor(objects: ObjectFactory) {
    /**
     * Version of the SpotBugs tool to use.
     */
    val toolVersion: Property<String> =
        objects.property(String::class.java).convention("4.9.3")

    /**
     * Version of the Find Security Bugs tool to use.
     */
    val findSecBugsVersion: Property<String> =
        objects.property(String::class.java).convention("1.12.0")

    /**
     * A list of SpotBugs suppression filters.
     */
    val excludes: ListProperty<String> = objects.listProperty(String::class.java)
}
