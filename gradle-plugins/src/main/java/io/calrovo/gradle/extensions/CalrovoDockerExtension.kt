/*
 * Holds per-project Docker image settings as lazy Gradle properties. The object factory creates
 * them, so their values can be wired before they are read.
 */
package io.calrovo.gradle.extensions

import javax.inject.Inject
import org.gradle.api.file.ProjectLayout
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.kotlin.dsl.mapProperty
import org.gradle.kotlin.dsl.property

open class CalrovoDockerExtension @Inject constructor(objects: ObjectFactory, layout: ProjectLayout) {
    val imageName: Property<String> = objects.property<String>()
    /**
     * Falls back to the Dockerfile in the project directory until another file is set.
     */
    val dockerfile: RegularFileProperty =
        objects
            .fileProperty()
            .convention(layout.projectDirectory.file("Dockerfile"))

    /**
     * Starts empty, since no convention adds entries.
     */
    val buildArgs: MapProperty<String, String> =
        objects
            .mapProperty<String, String>()
}
