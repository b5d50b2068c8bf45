/*
 * The repository, archive, jacoco, generate and test-suite settings that CalrovoJvmPlugin.kt hands
 * to Gradle, each written once as an Action.
 */
package io.calrovo.gradle.plugins

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.plugins.jvm.JvmComponentDependencies
import org.gradle.api.plugins.jvm.JvmTestSuiteTarget
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.bundling.AbstractArchiveTask
import org.gradle.api.tasks.bundling.Compression
import org.gradle.api.tasks.bundling.Tar
import org.gradle.testing.jacoco.tasks.JacocoReportsContainer
import org.gradle.testing.jacoco.tasks.rules.JacocoViolationRulesContainer

internal val mavenRepo1Config = Action<MavenArtifactRepository> { setUrl("https://repo-one.example/maven/") }
internal val mavenRepo2Config = Action<MavenArtifactRepository> { setUrl("https://repo-two.example/maven/") }

internal val archiveTaskConfig =
  Action<AbstractArchiveTask> {
    // Fixed timestamps and file order make archives of the same inputs byte-identical.
    isPreserveFileTimestamps = false
    isReproducibleFileOrder = true
  }

internal val tarTaskConfig =
  Action<Tar> {
    // Tar archives are gzip-compressed, and the extension is changed to match.
    compression = Compression.GZIP
    archiveExtension.set("tar.gz")
  }

internal val jacocoReportsConfig =
  Action<JacocoReportsContainer> {
    xml.required.set(true)
    html.required.set(true)
  }

// Coverage below the rules is reported but does not fail the build.
internal val jacocoViolationRulesConfig = Action<JacocoViolationRulesContainer> { isFailOnViolation = false }

internal val generateTaskAction = Action<Task> { description = "generate code" }

internal fun openApiGeneratorAction(project: Project) = Action<Task> { dependsOn(project.tasks.named("openApiGenerate")) }

internal fun jsToPojoAction(project: Project) = Action<Task> { dependsOn(project.tasks.named("generateJsonSchema2Pojo")) }

internal val testSuiteDependencies = Action<JvmComponentDependencies> { implementation.add(project()) }

internal fun testSuiteSources(dirName: String) =
  Action<SourceSet> {
    java.setSrcDirs(listOf("src/$dirName/java"))
    resources.setSrcDirs(listOf("src/$dirName/resources"))
  }

internal fun testSuiteTargets(
  included: List<String>,
  excluded: List<String>,
) = Action<JvmTestSuiteTarget> {
  testTask.configure {
    // An empty list adds no tag filter.
    useJUnitPlatform {
      includeTags(*included.toTypedArray())
      excludeTags(*excluded.toTypedArray())
    }
    // Only sets the order when both suites run; the unit tests are not pulled in.
    shouldRunAfter(JavaPlugin.TEST_TASK_NAME)
  }
}

// Dependencies declared for unit tests are also on the suite's classpath.
internal fun testSuiteConfigurations(project: Project) =
  Action<Configuration> { extendsFrom(project.configurations.getByName("testImplementation")) }
