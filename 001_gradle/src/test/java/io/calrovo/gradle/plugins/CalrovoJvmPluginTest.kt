package io.calrovo.gradle.plugins

import io.calrovo.gradle.extensions.CalrovoJvmExtension
import java.io.File
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.plugins.BasePluginExtension
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * A project in dir, named core in group com.example, with the plugin applied by its id as a build
 * script would.
 */
internal fun projectWith(dir: File, pluginId: String): Project {
  val project = ProjectBuilder.builder().withProjectDir(dir).withName("core").build()
  project.group = "com.example"
  project.pluginManager.apply(pluginId)
  return project
}

internal fun Project.evaluated(): Project = also { (it as ProjectInternal).evaluate() }

class CalrovoJvmPluginTest {
  @TempDir
  lateinit var dir: File

  @Test
  fun `the jvm plugin creates the calrovo extension, its tasks and the archives name`() {
    val project = projectWith(dir, PLUGIN_ID_JVM).evaluated()

    assertNotNull(project.extensions.getByName("calrovo") as CalrovoJvmExtension)
    listOf(TASK_LINT, TASK_FORMAT, TASK_GENERATE, TASK_LIST_ALL_DEPENDENCIES, TASK_INTEGRATION_TEST).forEach {
      assertNotNull(project.tasks.findByName(it), it)
    }
    assertEquals("com.example-core", project.extensions.getByType(BasePluginExtension::class.java).archivesName.get())
  }
}
