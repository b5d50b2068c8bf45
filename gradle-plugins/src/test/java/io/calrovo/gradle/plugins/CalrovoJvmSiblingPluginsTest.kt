/*
 * Tests the lib, app and publish plugins, each on a fresh project from projectWith. The app test
 * sets the nested application extension before evaluated(), then reads the values back from
 * JavaApplication and the run task. So the values set before evaluated() must reach Gradle's own
 * extensions and tasks by the time it returns. The publish test reads repository credentials that
 * the build supplies through environment variables.
 */
package io.calrovo.gradle.plugins

import io.calrovo.gradle.extensions.CalrovoJvmAppExtension
import io.calrovo.gradle.extensions.CalrovoJvmExtension
import io.calrovo.gradle.getByNestedType
import java.io.File
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.plugins.JavaApplication
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.internal.PublicationInternal
import org.gradle.api.tasks.JavaExec
import org.gradle.kotlin.dsl.getByType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CalrovoJvmSiblingPluginsTest {
  @TempDir
  lateinit var dir: File

  @Test
  fun `the lib plugin adds java-library's api configuration`() {
    // The api configuration is looked up straight after apply, without evaluation.
    assertNotNull(projectWith(dir, PLUGIN_ID_JVM_LIB).configurations.findByName("api"))
  }

  @Test
  fun `the app plugin hands calrovo_application's settings to the application`() {
    val project = projectWith(dir, PLUGIN_ID_JVM_APP)
    val application = project.extensions.getByNestedType<CalrovoJvmExtension, CalrovoJvmAppExtension>()
    application.mainClass.set("com.example.Main")
    application.localEnvVars.put("DB_URL", "jdbc:h2:mem:local")
    application.defaultJvmArgs.set(listOf("-Xmx256m"))
    application.name.set("shop-app")
    // Evaluation comes after all four settings, so the values read below are the ones set here.
    project.evaluated()

    val javaApplication = project.extensions.getByType<JavaApplication>()
    assertEquals("com.example.Main", javaApplication.mainClass.get())
    assertEquals(listOf("-Xmx256m"), javaApplication.applicationDefaultJvmArgs.toList())
    assertEquals("shop-app", javaApplication.applicationName)
    // The local environment variable has to reach the run task's environment, not only the
    // extension.
    assertEquals("jdbc:h2:mem:local", (project.tasks.getByName("run") as JavaExec).environment["DB_URL"])
  }

  @Test
  fun `the publish plugin publishes the java component to cloudrepo with the environment's credentials`() {
    // the build sets CLOUDREPO_USER=ci-user and CLOUDREPO_PASSWORD=ci-secret for the tests
    val project = projectWith(dir, PLUGIN_ID_PUBLISH).evaluated()
    val publishing = project.extensions.getByType<PublishingExtension>()

    // The cloudrepo repository is found by name and cast to reach its credentials.
    val credentials = (publishing.repositories.getByName("cloudrepo") as MavenArtifactRepository).credentials
    assertEquals("ci-user", credentials.username)
    assertEquals("ci-secret", credentials.password)
    val publication = publishing.publications.getByName("publish") as PublicationInternal<*>
    // assertSame checks that the publication wraps the project's own java component, by identity.
    assertSame(project.components.getByName("java"), publication.component.get())
  }
}
