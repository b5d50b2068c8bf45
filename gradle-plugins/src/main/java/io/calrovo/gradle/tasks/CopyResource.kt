/*
 * Writes one resource bundled in the plugin jar, such as a rule file, to a file in the build
 * directory, where the tools that read it can find it.
 */
package io.calrovo.gradle.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

abstract class CopyResource : DefaultTask() {
    /**
     * The file to write.
     */
    @get:OutputFile
    abstract val dest: RegularFileProperty

    /**
     * The absolute resource path inside the plugin jar, such as /checkstyle/checkstyle.xml.
     */
    @get:Input
    abstract val source: Property<String>

    @TaskAction
    fun copy() {
        val resource = checkNotNull(CopyResource::class.java.getResource(source.get())) { "no bundled resource ${source.get()}" }
        dest.get().asFile.writeBytes(resource.readBytes())
    }
}
