/*
 * Tests the jvm plugin on ProjectBuilder projects. projectWith creates the project and applies the
 * plugin, and evaluated runs the afterEvaluate actions. runTasks executes task actions directly,
 * and dependencyNames reads the tasks a task depends on. Together they let each test check
 * extensions, task wiring and written files. A test that reads settings made in afterEvaluate must
 * call evaluated first.
 */
package io.calrovo.gradle.plugins

import io.calrovo.gradle.extensions.CalrovoJvmExtension
import io.calrovo.gradle.tasks.CopyResource
import java.io.File
import org.gradle.api.Project
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.tasks.TaskExecutionOutcome
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.plugins.BasePluginExtension
import org.gradle.api.plugins.quality.CheckstyleExtension
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.bundling.Compression
import org.gradle.api.tasks.bundling.Tar
import org.gradle.api.tasks.testing.Test as TestTask
import org.gradle.api.tasks.testing.junitplatform.JUnitPlatformOptions
import org.gradle.jvm.toolchain.JavaLanguageVersion
import org.gradle.kotlin.dsl.getByType
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * A project in dir, named core in group com.example, with the plugin applied by its id as a build
 * script would.
 */
internal fun projectWith(dir: File, pluginId: String): Project {
  val project = ProjectBuilder.builder().withProjectDir(dir).withName("core").build()
  project.group = "com.example"
  // getByType below throws if the plugin did not create the calrovo extension during apply.
  project.pluginManager.apply(pluginId)
  // the JDK that runs the tests, as no other is installed
  project.extensions.getByType<CalrovoJvmExtension>().javaVersion.set(JavaLanguageVersion.current())
  return project
}

/**
 * Returns the same project, so it chains after projectWith.
 */
internal fun Project.evaluated(): Project = also { (it as ProjectInternal).evaluate() }

/**
 * Runs the named tasks' actions in the given order, as Gradle's executor would: the folders of their
 * outputs made first, each task marked done after.
 */
internal fun Project.runTasks(vararg names: String) =
  names.map { tasks.getByName(it) }.forEach { task ->
    task.outputs.files.forEach { it.parentFile.mkdirs() }
    // Only the named tasks run, never their dependencies, so callers must name prerequisites
    // first.
    task.actions.forEach { it.execute(task) }
    (task as TaskInternal).state.setOutcome(TaskExecutionOutcome.EXECUTED)
  }

/**
 * getDependencies(null) turns dependsOn entries, including task collections and providers, into
 * tasks, and only their names are kept.
 */
internal fun Project.dependencyNames(task: String) = tasks.getByName(task).taskDependencies.getDependencies(null).map { it.name }.toSet()

class CalrovoJvmPluginTest {
  @TempDir
  lateinit var dir: File

  @Test
  fun `the jvm plugin creates the calrovo extension, its tasks and the archives name`() {
    val project = projectWith(dir, PLUGIN_ID_JVM).evaluated()

    assertNotNull(project.extensions.getByName("calrovo") as CalrovoJvmExtension)
    listOf(TASK_LINT, TASK_FORMAT, TASK_GENERATE, TASK_LIST_ALL_DEPENDENCIES, TASK_INTEGRATION_TEST).forEach {
      // The task name is the failure message, so a missing task is named in the report.
      assertNotNull(project.tasks.findByName(it), it)
    }
    // The group com.example and the name core set in projectWith are expected to be joined by a
    // hyphen.
    assertEquals("com.example-core", project.extensions.getByType(BasePluginExtension::class.java).archivesName.get())
  }

  @Test
  fun `the copy tasks write the bundled rule files where checkstyle and spotless read them`() {
    val project = projectWith(dir, PLUGIN_ID_JVM).evaluated()

    // Each copy task runs on its own, and runTasks creates its output folder first; the written
    // bytes must equal the bundled resource at the same relative path.
    mapOf(
      TASK_CODESTYLE_COPY_RULES to "codestyle/java-google-style.xml",
      TASK_CHECKSTYLE_COPY_RULES to "checkstyle/checkstyle.xml",
      TASK_CHECKSTYLE_COPY_SUPPRESSIONS to "checkstyle/suppressions.xml",
    ).forEach { (task, path) ->
      project.runTasks(task)
      val bundled = CopyResource::class.java.getResource("/$path")!!.readBytes()
      // The destination is build/calrovo plus the resource path, the same place the PATH constants
      // point to.
      assertArrayEquals(bundled, File(dir, "build/calrovo/$path").readBytes(), path)
    }
    val checkstyle = project.extensions.getByType<CheckstyleExtension>()
    // configFile and configDirectory are set in an afterEvaluate block, so this holds only after
    // evaluated.
    assertEquals(File(dir, "build/calrovo/checkstyle/checkstyle.xml"), checkstyle.configFile)
    assertEquals(File(dir, "build/calrovo/checkstyle"), checkstyle.configDirectory.get().asFile)
    val spotless = project.extensions.getByType<CalrovoJvmExtension>().spotless
    // configFileJava is a plain string, so project.file resolves it against the project folder.
    assertEquals(File(dir, "build/calrovo/codestyle/java-google-style.xml"), project.file(spotless.configFileJava))

    assertTrue(project.dependencyNames("checkstyleMain").containsAll(setOf(TASK_CHECKSTYLE_COPY_RULES, TASK_CHECKSTYLE_COPY_SUPPRESSIONS)))
    assertTrue(TASK_CODESTYLE_COPY_RULES in project.dependencyNames("spotlessApply"))
    assertTrue("spotlessApply" in project.dependencyNames("check"))
  }

  @Test
  fun `the integrationTest suite takes its tags from the environment, its sources from src-test-integration`() {
    // the build sets INCLUDE_TAGS=fast,db and EXCLUDE_TAGS=slow for the tests
    val project = projectWith(dir, PLUGIN_ID_JVM).evaluated()
    val integrationTest = project.tasks.getByName(TASK_INTEGRATION_TEST) as TestTask

    // testSuiteTargets calls useJUnitPlatform, which makes the options JUnitPlatformOptions, so
    // this cast holds.
    val options = integrationTest.options as JUnitPlatformOptions
    // Splitting fast,db on commas gives the two include tags.
    assertEquals(setOf("fast", "db"), options.includeTags)
    assertEquals(setOf("slow"), options.excludeTags)
    // test is only ordered before integrationTest here and is not a dependency of it.
    assertTrue("test" in integrationTest.shouldRunAfter.getDependencies(null).map { it.name })
    val sources = project.extensions.getByType<SourceSetContainer>().getByName(TASK_INTEGRATION_TEST)
    // The relative folders from testSuiteSources resolve against the project folder.
    assertEquals(setOf(File(dir, "src/test-integration/java")), sources.java.srcDirs)
    assertEquals(setOf(File(dir, "src/test-integration/resources")), sources.resources.srcDirs)
    val configurations = project.configurations
    assertTrue(configurations.getByName("testImplementation") in configurations.getByName("integrationTestImplementation").extendsFrom)
  }

  @Test
  fun `generate runs the code generators whose plugins are applied`() {
    // With neither generator plugin applied, generate has no dependencies. No evaluation is
    // needed, because withPlugin acts when a plugin is applied.
    assertEquals(emptySet<String>(), projectWith(File(dir, "plain"), PLUGIN_ID_JVM).dependencyNames(TASK_GENERATE))

    val project = projectWith(File(dir, "generated"), PLUGIN_ID_JVM)
    // These plugins are applied after the jvm plugin, and withPlugin still adds the generate
    // dependencies when each one arrives.
    project.pluginManager.apply("org.openapi.generator")
    project.pluginManager.apply("com.github.eirnym.js2p")
    assertEquals(setOf("openApiGenerate", "generateJsonSchema2Pojo"), project.dependencyNames(TASK_GENERATE))
  }

  @Test
  fun `archives are reproducible and tar archives are gzipped tar_gz files`() {
    // The task is registered after apply and still gets the configureEach actions, which run when
    // get() creates it.
    val tar = projectWith(dir, PLUGIN_ID_JVM).tasks.register("distribution", Tar::class.java).get()

    assertEquals(Compression.GZIP, tar.compression)
    assertEquals("tar.gz", tar.archiveExtension.get())
    assertFalse(tar.isPreserveFileTimestamps)
    assertTrue(tar.isReproducibleFileOrder)
  }
}
