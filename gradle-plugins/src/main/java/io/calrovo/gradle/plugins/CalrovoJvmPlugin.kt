package io.calrovo.gradle.plugins

import com.diffplug.gradle.spotless.SpotlessExtension
import com.google.devtools.ksp.gradle.KspExtension
import io.calrovo.gradle.extensions.CalrovoJvmExtension
import io.calrovo.gradle.extensions.EXT_NAME_JVM
import io.calrovo.gradle.maybeCreate
import io.calrovo.gradle.tasks.CopyResource
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaBasePlugin
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.api.plugins.jvm.JvmTestSuite
import org.gradle.api.plugins.quality.Checkstyle
import org.gradle.api.plugins.quality.CheckstyleExtension
import org.gradle.api.plugins.quality.Pmd
import org.gradle.api.plugins.quality.PmdExtension
import org.gradle.api.tasks.bundling.AbstractArchiveTask
import org.gradle.api.tasks.bundling.Tar
import org.gradle.api.tasks.diagnostics.DependencyReportTask
import org.gradle.api.tasks.javadoc.Javadoc
import org.gradle.api.tasks.testing.TestDescriptor
import org.gradle.api.tasks.testing.TestResult
import org.gradle.kotlin.dsl.KotlinClosure2
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.named
import org.gradle.kotlin.dsl.register
import org.gradle.kotlin.dsl.repositories
import org.gradle.kotlin.dsl.withType
import org.gradle.testing.base.TestingExtension
import org.gradle.testing.jacoco.plugins.JacocoPluginExtension
import org.gradle.testing.jacoco.tasks.JacocoCoverageVerification
import org.gradle.testing.jacoco.tasks.JacocoReport
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile

class CalrovoJvmPlugin : Plugin<Project> {
  override fun apply(target: Project) {
    val ext = target.extensions.maybeCreate<CalrovoJvmExtension>(EXT_NAME_JVM)
    target.configureRepositories()
    target.configurePlugins(ext)
    target.configureTasks(ext)
  }
}

// Define plugin IDs to replace magic strings
const val PLUGIN_ID_JVM = "io.calrovo.gradle.jvm"
/**
 * KSP is applied by this ID in configurePlugins and is also the withPlugin trigger in
 * configurePluginsJvm, so both uses must name the same plugin.
 */
const val PLUGIN_ID_KSP = "com.google.devtools.ksp"

// Define task names
const val TASK_FORMAT = "format"
const val TASK_GENERATE = "generate"
const val TASK_LINT = "lint"
const val TASK_INTEGRATION_TEST = "integrationTest"
/**
 * Directory name handed to testSuiteSources for the integrationTest suite.
 */
const val TASK_INTEGRATION_TEST_DIR = "test-integration"
const val TASK_CODESTYLE_COPY_RULES = "codeStyleCopyRules"
const val TASK_CHECKSTYLE_COPY_RULES = "checkstyleCopyRules"
const val TASK_CHECKSTYLE_COPY_SUPPRESSIONS = "checkstyleCopySuppressions"
const val TASK_LIST_ALL_DEPENDENCIES = "listAllDependencies"

// Define environment variables
const val INCLUDE_TAGS_ENV_VAR = "INCLUDE_TAGS"
const val EXCLUDE_TAGS_ENV_VAR = "EXCLUDE_TAGS"

const val PATH_CHECKSTYLE = "calrovo/checkstyle/checkstyle.xml"
const val PATH_CHECKSTYLE_SUPPRESSIONS = "calrovo/checkstyle/suppressions.xml"

private const val PATH_CODESTYLE = "calrovo/codestyle/java-google-style.xml"
internal const val LICENSE_HEADER =
  """/*
 * Copyright (c) 2020-2025 Example Org, all rights reserved.
 */

"""

/**
 * Gradle searches repositories in declaration order, so Maven Central is consulted between the two
 * custom repositories.
 */
fun Project.configureRepositories() {
  repositories {
    maven(mavenRepo1Config)
    mavenCentral()
    maven(mavenRepo2Config)
  }
}

internal fun Project.configurePlugins(ext: CalrovoJvmExtension) {
  // base is applied first so that lifecycle tasks such as check exist before configureTasksLint
  // hooks onto them.
  pluginManager.apply("base")

  afterEvaluate(ConfigurePluginsAction)

  pluginManager.apply("version-catalog")

  pluginManager.apply("org.jetbrains.kotlin.jvm")
  // KSP is applied here so that the withPlugin block in configurePluginsJvm runs at once rather
  // than waiting for a later apply.
  pluginManager.apply(PLUGIN_ID_KSP)

  configurePluginsJvm(ext)
  configurePluginsJacoco(ext)
  configurePluginsLint(ext)
}

internal fun Project.configureTasks(ext: CalrovoJvmExtension) {
  configureTasksGenerateAndFormat()
  configureTasksTest()
  configureTasksLint(ext)
  // configureEach works lazily, so archive tasks that other plugins create later are covered too.
  tasks.withType<AbstractArchiveTask>().configureEach(archiveTaskConfig)
  tasks.withType<Tar>().configureEach(tarTaskConfig)

  // all-dependency output
  tasks.register<DependencyReportTask>(TASK_LIST_ALL_DEPENDENCIES)
}

private fun Project.configurePluginsJvm(ext: CalrovoJvmExtension) {
  pluginManager.apply("java")

  extensions.configure<JavaPluginExtension> {
    toolchain(JavaToolchainConfigurer(ext))
  }

  tasks.withType<Javadoc>().configureEach(JavadocConfigurer)

  pluginManager.withPlugin(PLUGIN_ID_KSP) {
    extensions.configure<KspExtension> {
      // The group is read when KSP reads its arguments, so a group set after apply is used; the
      // module is this project's name.
      arg("micronaut.processing.incremental", "true")
      arg("micronaut.processing.group", provider { this@configurePluginsJvm.project.group.toString() })
      arg("micronaut.processing.module", this@configurePluginsJvm.project.name)
    }
  }

  tasks.withType<KotlinCompile>().configureEach {
    compilerOptions {
      // Every Kotlin compile task, test ones included, uses the extension's language version and
      // reports extra warnings.
      languageVersion.set(ext.kotlinVersion)
      extraWarnings.set(true)
    }
  }

  pluginManager.apply("jvm-test-suite")

  extensions.configure<TestingExtension> {
    val testReporter =
      KotlinClosure2<TestDescriptor, TestResult, Unit>({ desc, result ->
        if (desc.parent == null) { // will match the outermost suite
          logger.info(
            "  > Test Result: ${result.resultType} (tests: ${result.testCount}, passed: ${result.successfulTestCount}, failed: ${result.failedTestCount}, skipped: ${result.skippedTestCount})",
          )
        }
      })

    // The shared configuration goes to every JVM suite, including the integration suite registered
    // below, while the JacocoReportFinalizer targets only the default test suite.
    suites.withType<JvmTestSuite>().configureEach(JvmTestSuiteConfigurer(this@configurePluginsJvm, testReporter))
    suites.named("test", JvmTestSuite::class) { targets.all { testTask.configure(JacocoReportFinalizer(this@configurePluginsJvm)) } }
    defineNewTestSuite(TASK_INTEGRATION_TEST, TASK_INTEGRATION_TEST_DIR)
  }
}

private fun Project.defineNewTestSuite(
  taskName: String,
  dirName: String,
) {
  extensions.configure<TestingExtension> {
    // add integration test suite
    suites.register<JvmTestSuite>(taskName) {
      dependencies(testSuiteDependencies)
      sources(testSuiteSources(dirName))

      // Tags are read when the suite is registered: an unset variable gives an empty list, and a,b
      // gives [a, b].
      val includeTags = System.getenv(INCLUDE_TAGS_ENV_VAR)?.split(",") ?: emptyList()
      val excludeTags = System.getenv(EXCLUDE_TAGS_ENV_VAR)?.split(",") ?: emptyList()
      targets.all(testSuiteTargets(includeTags, excludeTags))
    }

    // The suite's implementation configuration, here integrationTestImplementation, exists only
    // after the suite is registered above, so this lookup must come after it.
    configurations.named("${taskName}Implementation", testSuiteConfigurations(this@defineNewTestSuite))
  }
}

private fun Project.configurePluginsLint(ext: CalrovoJvmExtension) {
  pluginManager.apply("checkstyle")
  afterEvaluate {
    extensions.configure<CheckstyleExtension> {
      configDirectory.set(layout.buildDirectory.dir("calrovo/checkstyle"))
      configFile = file(layout.buildDirectory.file(PATH_CHECKSTYLE))
      isIgnoreFailures = false
      isShowViolations = true
      toolVersion = ext.checkstyle.toolVersion.get()
    }
  }

  pluginManager.apply("pmd")
  afterEvaluate {
    extensions.configure<PmdExtension> {
      isConsoleOutput = true
      isIgnoreFailures = false
      // Priority 5 is PMD's lowest, so rules of every priority are reported; rule files and tool
      // version are overridden only when the extension sets them.
      rulesMinimumPriority.set(5)
      if (ext.pmd.ruleFiles.isPresent) {
        ruleSetFiles = ext.pmd.ruleFiles.get()
      }
      if (ext.pmd.toolVersion.isPresent) {
        toolVersion = ext.pmd.toolVersion.get()
      }
    }
  }

  pluginManager.apply("com.diffplug.spotless")
  afterEvaluate {
    extensions.configure<SpotlessExtension> {
      // Java-specific spotless configuration
      java(JavaSpotlessConfigurer(ext, this@afterEvaluate))

      // Kotlin-specific spotless configuration
      kotlin(KotlinSpotlessConfigurer(ext))

      groovyGradle(GroovyGradleSpotlessConfigurer(ext))
      kotlinGradle(KotlinGradleSpotlessConfigurer(ext))
      sql(SqlSpotlessConfigurer(ext, this@afterEvaluate))
      format("styling", FormatSpotlessConfigurer(ext))
    }
  }
}

private fun Project.configurePluginsJacoco(ext: CalrovoJvmExtension) {
  pluginManager.apply("jacoco")
  afterEvaluate {
    extensions.configure<JacocoPluginExtension> {
      // Unlike the PMD settings, Jacoco's tool version is read without an isPresent check, so the
      // extension must provide it.
      toolVersion = ext.jacoco.toolVersion.get()
    }
  }
}

private fun Project.configureTasksLint(ext: CalrovoJvmExtension) {
  tasks.register(TASK_LINT) {
    description = "runs the linting tasks, does not run any tests"
    dependsOn(tasks.withType<Pmd>(), tasks.withType<Checkstyle>())
  }

  // Copy the codestyle rules from resources into the build folder
  val codeStyleCopyRules =
    tasks.register<CopyResource>(TASK_CODESTYLE_COPY_RULES) {
      description = "copy the codestyle rules to the build directory"
      dest.set(project.layout.buildDirectory.file(PATH_CODESTYLE))
      source.set("/codestyle/java-google-style.xml")
    }

  tasks.named("spotlessApply") {
    dependsOn(codeStyleCopyRules)
  }
  tasks.named(JavaBasePlugin.CHECK_TASK_NAME) {
    dependsOn(tasks.named("spotlessApply"))
  }

  // Copy the checkstyle rules and suppressions from resources into the build folder
  val checkstyleCopyRules =
    tasks.register<CopyResource>(TASK_CHECKSTYLE_COPY_RULES) {
      description = "copy the checkstyle rules to the build directory"
      dest.set(project.layout.buildDirectory.file(PATH_CHECKSTYLE))
      source.set("/checkstyle/checkstyle.xml")
    }
  val checkstyleCopySuppressions =
    tasks.register<CopyResource>(TASK_CHECKSTYLE_COPY_SUPPRESSIONS) {
      description = "copy the checkstyle suppressions to the build directory"
      dest.set(project.layout.buildDirectory.file(PATH_CHECKSTYLE_SUPPRESSIONS))
      source.set("/checkstyle/suppressions.xml")
    }

  tasks.withType<Checkstyle>().configureEach {
    dependsOn(checkstyleCopyRules)
  }

  tasks.withType<Checkstyle>().configureEach {
    dependsOn(checkstyleCopySuppressions)
  }

  // checkstyle excludes
  tasks.withType<Checkstyle>().configureEach {
    exclude("**/generated/**", "**/jooq/**")
  }

  tasks.named<Checkstyle>("checkstyleMain") {
    source = project.fileTree("src/main/java")
  }
}

private fun Project.configureTasksTest() {
  tasks.named<JacocoReport>("jacocoTestReport") {
    // mustRunAfter orders the report after test when both are scheduled but does not make test a
    // dependency; test tasks pull the report in as their finalizer.
    mustRunAfter(tasks.named("test"))
    reports(jacocoReportsConfig)
  }

  tasks.named<JacocoCoverageVerification>("jacocoTestCoverageVerification") {
    violationRules(jacocoViolationRulesConfig)
  }
}

private fun Project.configureTasksGenerateAndFormat() {
  // configure a "generate" task
  val taskGenerate = tasks.register(TASK_GENERATE, generateTaskAction)
  pluginManager.withPlugin("org.openapi.generator") {
    taskGenerate.configure(openApiGeneratorAction(this@configureTasksGenerateAndFormat))
  }
  pluginManager.withPlugin("com.github.eirnym.js2p") {
    taskGenerate.configure(jsToPojoAction(this@configureTasksGenerateAndFormat))
  }

  tasks.register(TASK_FORMAT) {
    description = "format code"
    dependsOn(tasks.named("spotlessApply"))
  }
}
