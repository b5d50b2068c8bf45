/*
 * Builds a Docker image by assembling a docker buildx build command line from the task's
 * properties and running it through Gradle's ExecOperations. The init block seeds those properties
 * from project extra properties named docker.*, so later assignments in a build script override
 * them. At execution, buildCommandLine resolves the docker executable, the git revision and every
 * file location, and action runs the command with its output routed line by line to the debug log.
 * Gradle's up-to-date check calls upToDate, which compares the ID docker wrote to imageIdFile on
 * the last build with the ID the local engine reports for the same reference.
 */
package io.calrovo.gradle.tasks

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.provider.MapProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.internal.extensions.core.extra
import org.gradle.process.ExecOperations
import org.jetbrains.kotlin.util.suffixIfNot

/**
 * Task that wraps docker buildx build.
 *
 * It claims to run upToDate if the image in the docker engine is the same as found by the docker-image-id file.
 */
abstract class DockerBuildxTask
    @Inject
    constructor(private val execOperations: ExecOperations) : DefaultTask() {
        // Receives the standard output of the build process and buffers bytes until a newline, so
        // each line of build output becomes one debug log entry; error output gets its own stream.
        private val debugOutputStream = createDebugOutputStream()

        /**
         * The Dockerfile to build.
         */
        @get:InputFile
        @get:PathSensitive(PathSensitivity.RELATIVE)
        val dockerfile =
            project.objects.fileProperty().convention(
                project.layout.buildDirectory.file("calrovo/docker/Dockerfile"),
            )

        /**
         * The directory to use as context for the docker build.
         */
        @get:InputDirectory
        @get:PathSensitive(PathSensitivity.RELATIVE)
        val inputDir =
            project.objects.directoryProperty().convention(
                project.layout.buildDirectory.dir("calrovo/docker"),
            )

        /**
         * The name of the image.
         */
        @get:Input
        abstract var imageName: String

        /**
         * The platforms to build.
         */
        @get:Input
        var platform: String = ""

        /**
         * The build args to pass to docker.
         */
        @get:Input
        abstract val buildArgs: MapProperty<String, String>

        /**
         * The registry to which to push the final image.
         */

        @get:Input
        var registry = ""

        /**
         * Tag to use for the built image.
         */
        @get:Input
        var tag: String = "dev"

        /**
         * Additional tags to publish.
         */
        @get:Input
        var additionalTags: List<String> = emptyList()

        /**
         * The builder instance to use. Defaults to the current builder instance.
         */
        @get:Input
        var builder: String = ""

        /**
         * The output option to pass to docker.
         */
        @get:Input
        var output = "type=docker"

        /**
         * Whether to generate an SBOM using BuildKit.
         *
         * Enabled by the docker.publish property.
         */
        @get:Input
        var sbom = false

        /**
         * File holding the image ID of the initially built image.
         */
        @get:OutputFile
        val imageIdFile =
            project.objects.fileProperty().convention(
                project.layout.buildDirectory.file("docker-image-id"),
            )

        /**
         * File holding the metadata for the build.
         */
        @get:OutputFile
        val metadataFile =
            project.objects.fileProperty().convention(
                project.layout.buildDirectory.file("docker-metadata.json"),
            )

        /**
         * Git revision, added as a label to the image.
         */
        @Internal
        val gitRevision =
            project.objects.property(String::class.java).convention(
                project.provider {
                    // With the exit value ignored, a git failure does not fail the task; the label
                    // then holds whatever git printed to standard output, trimmed, which is
                    // usually empty.
                    ByteArrayOutputStream().apply {
                        execOperations.exec {
                            commandLine("git", "rev-parse", "--short", "HEAD")
                            standardOutput = this@apply
                            isIgnoreExitValue = true
                        }
                    }.toString(Charsets.UTF_8).trim()
                },
            )

        /**
         * The image ID loaded from [imageIdFile] if it exists, otherwise empty String.
         */
        @Internal
        val imageId =
            project.provider {
                // The file is read each time the provider is queried, so upToDate sees the ID
                // written by the most recent build; a missing file gives an empty String.
                val file = imageIdFile.get().asFile

                if (file.exists()) {
                    file.readText().trim()
                } else {
                    ""
                }
            }

        /**
         * Builds the command line to execute the docker commands.
         */
        fun buildCommandLine(): List<String> {
            // Forcing the provider here runs git each time a command line is built, not at
            // configuration.
            val gitRev = gitRevision.get()
            val dockerCommand = findDockerCommand(execOperations)
            // The --iidfile and --metadata-file paths make docker write the files Gradle tracks as
            // outputs; the iidfile content is what upToDate later compares against.
            val commandLine =
                mutableListOf<String>(
                    dockerCommand,
                    "buildx",
                    "build",
                    "--label",
                    "io.calrovo.app=${project.name}",
                    "--label",
                    "io.calrovo.version=$tag",
                    "--label",
                    "io.calrovo.git-revision=$gitRev",
                    "--build-arg",
                    "APPLICATION=${project.name}",
                    "--build-arg",
                    "VERSION=$tag",
                    "--tag",
                    fullImageRef(tag),
                    "--file",
                    dockerfile.get().asFile.absolutePath,
                    "--iidfile",
                    imageIdFile.get().asFile.absolutePath,
                    "--metadata-file",
                    metadataFile.get().asFile.absolutePath,
                )

            // Each extra tag reuses the registry and image name, so with registry reg and
            // imageName app, tag latest becomes reg/calrovo/app:latest.
            additionalTags.forEach {
                commandLine += listOf("--tag", fullImageRef(it))
            }

            // User build args come after the fixed APPLICATION and VERSION args, so a key with one
            // of those names appears twice on the command line.
            buildArgs.get().forEach { (key, value) ->
                commandLine += listOf("--build-arg", "$key=$value")
            }

            // An empty output string leaves out --output entirely.
            if (output.isNotEmpty()) {
                commandLine += listOf("--output", output)
            }

            if (sbom) {
                commandLine += "--sbom=true"
            }

            // The platform goes through as one comma-separated value, for example
            // linux/amd64,linux/arm64 when docker.publish is set.
            if (platform.isNotEmpty()) {
                commandLine += "--platform"
                commandLine += platform
            }

            if (builder.isNotEmpty()) {
                commandLine += "--builder"
                commandLine += builder
            }

            // The build context is a positional argument and is appended last, after every option.
            commandLine += inputDir.get().asFile.absolutePath
            return commandLine
        }

        // Joins an optional registry prefix, the fixed calrovo namespace, the image name and the
        // tag; a slash is added to the registry only when missing, so registry reg or reg/ with
        // imageName app and tag dev both give reg/calrovo/app:dev, and an empty registry gives
        // calrovo/app:dev.
        fun fullImageRef(tag: String): String {
            val registryPrefix = if (registry.isNotEmpty()) registry.suffixIfNot("/") else ""

            return registryPrefix + "calrovo/" + imageName + ":" + tag
        }

        @TaskAction
        fun action() {
            // The joined string is only for the debug log; the list itself goes to exec, so
            // arguments containing spaces stay intact.
            val commandLine = buildCommandLine()
            val command = commandLine.joinToString(" ")
            logger.debug("Executing command: $command")
            execOperations.exec {
                commandLine(commandLine)

                // The exit value is not ignored here, so a failed docker build fails the task,
                // while its output is visible only with debug logging.
                standardOutput = debugOutputStream
                errorOutput = createDebugOutputStream()
            }
        }

        init {
            // Pass through docker.buildArgs.* properties as build args
            project.extra.properties.forEach { (k, v) ->
                if (k.startsWith("docker.buildArgs.")) {
                    // A property docker.buildArgs.FOO with value bar becomes build arg FOO=bar;
                    // the value is converted with toString, so non-String values are accepted.
                    buildArgs.put(k.removePrefix("docker.buildArgs."), v.toString())
                }
            }

            if (project.extra.has("docker.platform")) {
                // Unlike build args, these properties are cast directly, so each must hold a
                // String or task creation throws.
                platform = project.extra["docker.platform"] as String
            }

            if (project.extra.has("docker.tag")) {
                tag = project.extra["docker.tag"] as String
            }

            // Setting a registry also switches output to a push; a docker.output property, checked
            // next, can still override it.
            if (project.extra.has("docker.registry")) {
                registry = project.extra["docker.registry"] as String
                output = "type=registry"
            }

            if (project.extra.has("docker.output")) {
                output = project.extra["docker.output"] as String
            }

            if (project.extra.has("docker.builder")) {
                builder = project.extra["docker.builder"] as String
            }

            if (project.extra.has("docker.publish")) {
                // Publishing pushes a multi-platform image with an SBOM
                output = "type=registry"
                // Checked last, so publishing overrides output and platform values taken from the
                // earlier properties.
                sbom = true
                platform = "linux/amd64,linux/arm64"
            }

            // Registered in the constructor so every instance adds the engine check to Gradle's
            // normal input and output comparison.
            outputs.upToDateWhen {
                upToDate()
            }
        }

        /**
         * Ask the docker engine for the same info as we put into the file,
         * and if they are the same then the image is up to date.
         */
        private fun upToDate(): Boolean {
            // if using a builder instance or pushing to a registry, we can't check the docker engine (and these would not be up to date)
            if (registry.isNotEmpty() || builder.isNotEmpty()) {
                return false
            }

            // An empty value here means no ID file has been written yet.
            val fileId = imageId.get()

            val dockerCommand = findDockerCommand(execOperations)

            val out = ByteArrayOutputStream()
            execOperations.exec {
                // The Go template makes docker image inspect print only the image ID of the
                // current reference.
                commandLine(dockerCommand, "image", "inspect", fullImageRef(tag), "-f", "{{ .Id }}")
                standardOutput = out
                errorOutput = OutputStream.nullOutputStream()
                // Errors and a non-zero exit are swallowed, so a missing image leaves the output
                // empty and the comparison below decides the result.
                isIgnoreExitValue = true
            }

            val cmdId = out.toString(Charsets.UTF_8).trim()
            // Both IDs are trimmed before this comparison, so only the ID text matters.
            return cmdId == fileId
        }

        private fun createDebugOutputStream(): OutputStream =
            object : OutputStream() {
                private val buffer = ByteArrayOutputStream()

                override fun write(b: Int) {
                    // Only the newline byte is checked, so multibyte UTF-8 characters stay intact
                    // and are decoded whole once a line completes.
                    if (b == '\n'.code) {
                        val line = buffer.toString(Charsets.UTF_8)
                        if (line.isNotEmpty()) {
                            logger.debug(line)
                        }

                        // Reset runs for empty lines too, so blank lines are dropped from the log.
                        buffer.reset()
                    } else {
                        buffer.write(b)
                    }
                }

                // Emits a trailing line that has no newline yet; close relies on this.
                override fun flush() {
                    val line = buffer.toString(Charsets.UTF_8)
                    if (line.isNotEmpty()) {
                        logger.debug(line)
                        buffer.reset()
                    }
                }

                override fun close() {
                    // log any final partial line
                    flush()
                }
            }
    }
