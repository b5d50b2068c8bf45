/*
 * Tests DockerBuildxTask through the docker found first on PATH, which appends each buildx call as
 * a JSON array to buildx-calls.log. The first test runs the task and checks the recorded labels,
 * build args, tags and context. It then checks that the image id file matches what docker image
 * inspect reports, and that the task stays up to date until another build takes its tag. The
 * second test only builds the command line, so docker.* properties are checked without running
 * docker.
 */
package io.calrovo.gradle.tasks

import groovy.json.JsonSlurper
import io.calrovo.gradle.plugins.runTasks
import java.io.File
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.TaskOutputsInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * DockerBuildxTask on the docker stand-in of stubs/bin, first on PATH, which keeps its records in
 * the folder that the build names in DOCKER_CONFIG.
 */
class DockerBuildxTaskTest {
  @TempDir
  lateinit var dir: File

  private val standIn = File(System.getenv("DOCKER_CONFIG"), "stand-in")

  /**
   * A dockerImage task registered as a build script would, in a project named core whose docker.*
   * extra properties are set first.
   */
  private fun buildxTask(name: String, vararg properties: Pair<String, String>): DockerBuildxTask {
    val projectDir = File(dir, name)
    // Each project gets its own build context, and app.txt holds the project name so the contexts
    // differ.
    File(projectDir, "build/calrovo/docker").mkdirs()
    File(projectDir, "build/calrovo/docker/Dockerfile").writeText("FROM scratch\nCOPY app.txt /\n")
    File(projectDir, "build/calrovo/docker/app.txt").writeText("$name\n")
    val project = ProjectBuilder.builder().withProjectDir(projectDir).withName("core").build()
    properties.forEach { (key, value) -> project.extensions.extraProperties[key] = value }
    return project.tasks
      .register("dockerImage", DockerBuildxTask::class.java) {
        imageName = "app"
        additionalTags = listOf("latest")
      }.get()
  }

  /**
   * Evaluates the task's up-to-date specs through Gradle's internal interfaces without executing
   * the task.
   */
  private fun DockerBuildxTask.upToDate() = (outputs as TaskOutputsInternal).upToDateSpec.isSatisfiedBy(this as TaskInternal)

  /**
   * Returns the element after each occurrence of option, e.g. [--tag, a, --tag, b] gives [a, b];
   * an option in last place would throw IndexOutOfBoundsException.
   */
  private fun List<String>.valuesOf(option: String) = indices.filter { this[it] == option }.map { this[it + 1] }

  private fun docker(vararg args: String) =
    ProcessBuilder(listOf("docker") + args).start().run { inputReader().readText().trim().also { waitFor() } }

  @Test
  fun `a registered task builds with docker buildx and stays up to date until the image changes`() {
    val task = buildxTask("plain")
    task.project.runTasks("dockerImage")

    @Suppress("UNCHECKED_CAST")
    val call = JsonSlurper().parseText(File(standIn, "buildx-calls.log").readLines().last()) as List<String>
    assertTrue(call.valuesOf("--label").containsAll(listOf("io.calrovo.app=core", "io.calrovo.version=dev")))
    assertEquals(listOf("APPLICATION=core", "VERSION=dev"), call.valuesOf("--build-arg"))
    // With no version set, the tags use dev; latest comes from additionalTags.
    assertEquals(listOf("calrovo/app:dev", "calrovo/app:latest"), call.valuesOf("--tag"))
    assertEquals(task.inputDir.get().asFile.absolutePath, call.last())

    val imageId = task.imageIdFile.get().asFile.readText()
    assertEquals(imageId, docker("image", "inspect", "calrovo/app:dev", "-f", "{{ .Id }}"))
    assertTrue(task.upToDate())

    val other = File(dir, "other").apply { mkdirs() }
    File(other, "Dockerfile").writeText("FROM scratch\n")
    // Building another context under calrovo/app:dev moves the tag to a new image id, so it no
    // longer matches the id file.
    docker("buildx", "build", "--tag", "calrovo/app:dev", other.absolutePath)
    assertFalse(task.upToDate())
  }

  @Test
  fun `docker properties pick the registry, publishing and build args`() {
    val pushed = buildxTask("registry", "docker.registry" to "registry.example:5000", "docker.buildArgs.GREETING" to "hello")
    val args = pushed.buildCommandLine()
    assertEquals(listOf("registry.example:5000/calrovo/app:dev", "registry.example:5000/calrovo/app:latest"), args.valuesOf("--tag"))
    assertEquals(listOf("type=registry"), args.valuesOf("--output"))
    // The property's argument follows APPLICATION and VERSION, hence last.
    assertEquals("GREETING=hello", args.valuesOf("--build-arg").last())
    // no image is known under the registry's name, which the engine check would take as up to date
    assertFalse(pushed.upToDate())

    val published = buildxTask("publish", "docker.publish" to "true").buildCommandLine()
    assertTrue("--sbom=true" in published)
    assertEquals(listOf("linux/amd64,linux/arm64"), published.valuesOf("--platform"))
  }
}
