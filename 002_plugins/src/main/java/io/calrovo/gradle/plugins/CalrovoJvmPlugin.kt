package io.calrovo.gradle.plugins

import com.diffplug.gradle.spotless.SpotlessExtension
import com.github.spotbugs.snom.Confidence
import com.github.spotbugs.snom.Effort
import com.github.spotbugs.snom.SpotBugsExtension
import com.github.spotbugs.snom.SpotBugsTask
import io.calrovo.gradle.extensions.CalrovoJvmExtension
import io.calrovo.gradle.tasks.CopyResource
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.api.plugins.jvm.JvmTestSuite
import org.gradle.api.plugins.quality.Checkstyle
import org.gradle.api.plugins.quality.CheckstyleExtension
import org.gradle.api.plugins.quality.Pmd
import org.gradle.api.plugins.quality.PmdExtension
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.bundling.AbstractArchiveTask
import org.gradle.api.tasks.bundling.Compression
import org.gradle.api.tasks.bundling.Tar
import org.gradle.api.tasks.diagnostics.DependencyReportTask
import org.gradle.api.tasks.javadoc.Javadoc
import org.gradle.api.tasks.testing.Test
import org.gradle.api.tasks.testing.TestDescriptor
import org.gradle.api.tasks.testing.TestResult
import org.gradle.api.tasks.testing.logging.TestExceptionFormat
import org.gradle.jvm.toolchain.JavaLanguageVersion
import org.gradle.kotlin.dsl.KotlinClosure2
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.repositories
import org.gradle.testing.base.TestingExtension
import org.gradle.testing.jacoco.plugins.JacocoPluginExtension
import org.gradle.testing.jacoco.tasks.JacocoCoverageVerification
import org.gradle.testing.jacoco.tasks.JacocoReport
import org.jetbrains.kotlin.gradle.dsl.JvmTarget
import org.jetbrains.kotlin.gradle.plugin.KaptExtension
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile

const val PLUGIN_ID_JVM: String = "io.calrovo.gradle.jvm"

const val TASK_FORMAT: String = "format"

const val TASK_GENERATE: String = "generate"

const val TASK_LINT: String = "lint"

const val TASK_INTEGRATION_TEST: String = "integrationTest"

const val TASK_PMD_COPY_RULES: String = "pmdCopyRules"

const val TASK_CODESTYLE_COPY_RULES: String = "codeStyleCopyRules"

const val TASK_CHECKSTYLE_COPY_RULES: String = "checkstyleCopyRules"

const val TASK_CHECKSTYLE_COPY_SUPPRESSIONS: String = "checkstyleCopySuppressions"

const val TASK_SPOTBUGS_COPY_RULES: String = "spotbugsCopyRules"

const val TASK_LIST_ALL_DEPENDENCIES: String = "listAllDependencies"

const val PATH_PMD: String = "calrovo/pmd/rules.xml"

const val PATH_CHECKSTYLE: String = "calrovo/checkstyle/checkstyle.xml"

const val PATH_CHECKSTYLE_SUPPRESSIONS = "calrovo/checkstyle/suppressions.xml"

private const val PATH_CODESTYLE: String = "calrovo/codestyle/java-google-style.xml"

const val PATH_SPOTBUGS: String = "calrovo/spotbugs/exclude-filter.xml"

private const val LICENSE_HEADER: String = "/*\n" + " * Copyright (c) 2023 Example Corp., all rights reserved.\n" + " */\n\n"

/**
 * Configures the repositories used by the project.
 */
public fun Project.configureRepositories(fetcher: (key: String) -> String? = { System.getenv(it) }) {
  project.repositories {
    // the DAGGER variable adds MavenLocal to the search path
    if (fetcher("DAGGER") != null) {
      println("Configuring MavenLocal repository")
      mavenLocal()
    }
    // Repositories are searched in the order declared, so MavenLocal, when added, is tried first.
    maven { setUrl("https://repo-one.example/maven/") }
    mavenCentral()
    maven { setUrl("https://repo-two.example/maven/") }
  }
}

/**
 * Configures all plugins, and configures existing tasks that interact with the plugins.
 */
internal fun Project.configurePlugins(ext: CalrovoJvmExtension) {
  // base plugin
  project.pluginManager.apply("base")
  project.afterEvaluate {
    logger.info("Configured {} with {}", path, PLUGIN_ID_JVM)
  }
  // version catalog plugin
  project.pluginManager.apply("version-catalog")

  // plugins are configured before tasks
  project.configurePluginsJvm(ext)
  project.configurePluginsJacoco(ext)
  project.configurePluginsLint(ext)
}

internal fun Project.configureTasks(ext: CalrovoJvmExtension) {
  // generate and format tasks
  project.configureTasksGenerateAndFormat()

  // testing tasks
  project.configureTasksTest()

  // linting tasks
  project.configureTasksLint(ext)

  // reproducible builds
  project.tasks.withType(AbstractArchiveTask::class.java).configureEach {
    // Fixed timestamps and file order make archives of the same inputs byte-identical.
    isPreserveFileTimestamps = false
    isReproducibleFileOrder = true
  }
  project.tasks.withType(Tar::class.java).configureEach {
    // Tar archives are gzip-compressed, and the extension is changed to match.
    compression = Compression.GZIP
    archiveExtension.set("tar.gz")
  }

  // shared TaskProvider<> in project
  project.tasks.register(TASK_LIST_ALL_DEPENDENCIES, DependencyReportTask::class.java)
}

/**
 * Configure all plugins which the jvm tasks depend on.
 */
private fun Project.configurePluginsJvm(ext: CalrovoJvmExtension) {
  // plugins related to jvm
  project.pluginManager.apply("java")
  project.configure<JavaPluginExtension> {
    toolchain {
      // Java compilation and the Kotlin jvmTarget read the same jdkVersion, so both produce
      // bytecode for one JVM level.
      languageVersion.set(JavaLanguageVersion.of(ext.jdkVersion.get()))
    }
  }
  project.tasks.withType(Javadoc::class.java).configureEach {
    // Javadoc errors are reported but do not fail the build.
    isFailOnError = false
  }

  // kapt is configured once its plugin is applied
  project.pluginManager.withPlugin("org.jetbrains.kotlin.kapt") {
    project.configure<KaptExtension> {
      correctErrorTypes = true
    }
  }

  // kotlin compile tasks are configured once the kotlin plugin is applied
  project.pluginManager.withPlugin("org.jetbrains.kotlin.jvm") {
    project.tasks.withType(KotlinCompile::class.java).configureEach {
      compilerOptions {
        jvmTarget.set(JvmTarget.fromTarget(ext.jdkVersion.get()))
      }
    }
  }

  // testing plugin (must come after kotlin plugin is applied)
  project.pluginManager.apply("jvm-test-suite")
  project.configure<TestingExtension> {
    // logs a summary once the root test suite has finished
    val testReporter = KotlinClosure2<TestDescriptor, TestResult, Unit>({ descriptor, result ->
      if (descriptor.parent == null) {
        project.logger.lifecycle(
          "${descriptor.name}: ${result.resultType} (${result.testCount} tests, " +
            "${result.failedTestCount} failed, ${result.skippedTestCount} skipped)",
        )
      }
    })

    // configure all test suites
    suites.withType(JvmTestSuite::class.java).configureEach {
      useJUnitJupiter()
      targets.configureEach {
        testTask.configure {
          afterSuite(testReporter)
        }
      }
    }

    // configure unit test
    suites.named("test", JvmTestSuite::class.java) {
      targets.configureEach {
        testTask.configure {
          description = "runs the unit tests"
        }
      }
    }

    // create integration test
    suites.register(TASK_INTEGRATION_TEST, JvmTestSuite::class.java) {
      dependencies {
        implementation(project())
      }
      targets.configureEach {
        testTask.configure {
          // This only sets the order when both suites run. Running integrationTest does not make
          // the unit tests run.
          shouldRunAfter(suites.named("test"))
        }
      }
    }

    // integrationTestImplementation extends the unit test suite
    project.configurations.named("integrationTestImplementation") {
      // Dependencies declared for unit tests are also on the integration test classpath.
      extendsFrom(project.configurations.getByName("testImplementation"))
    }
  }
}

private fun Project.configurePluginsLint(ext: CalrovoJvmExtension) {
  // checkstyle plugin (lints java)
  project.pluginManager.apply("checkstyle")
  project.afterEvaluate {
    configure<CheckstyleExtension> {
      configFile = file(layout.buildDirectory.file(PATH_CHECKSTYLE))
      configProperties = mapOf("suppressionFile" to file(layout.buildDirectory.file(PATH_CHECKSTYLE_SUPPRESSIONS)))
      isIgnoreFailures = false
      toolVersion = ext.checkstyle.toolVersion.get()
    }
  }

  // pmd (lints java)
  project.pluginManager.apply("pmd")
  project.afterEvaluate {
    configure<PmdExtension> {
      isConsoleOutput = true
      isIgnoreFailures = false
      // Clearing the built-in rule sets leaves the copied rules file as the only source of PMD
      // rules.
      ruleSets = emptyList()
      ruleSetFiles = files(layout.buildDirectory.file(PATH_PMD))
      toolVersion = ext.pmd.toolVersion.get()
    }
  }

  // spotbugs plugin
  project.pluginManager.apply("com.github.spotbugs")
  project.configure<SpotBugsExtension> {
    ignoreFailures.set(false)
    effort.set(Effort.MAX)
    val excludeFile = project.file(
      project.layout.buildDirectory.file("calrovo/spotbugs/exclude-filter.xml"),
    )

    excludeFilter.set(excludeFile)
    reportLevel.set(Confidence.HIGH)
    showProgress.set(false)
    // The provider is passed unresolved, so this needs no afterEvaluate, unlike the .get() calls
    // in the other lint plugins.
    toolVersion.set(ext.spotbugs.toolVersion)
    useJavaToolchains.set(true)
  }

  // add spotbugs extra security scanning
  project.afterEvaluate {
    // The version is read with get(), so it must wait until the build script has set the
    // extension.
    dependencies.add(
      "spotbugsPlugins",
      "com.h3xstream.findsecbugs:findsecbugs-plugin:${ext.spotbugs.findSecBugsVersion.get()}",
    )
  }

  // lint java code style
  project.pluginManager.apply("com.diffplug.spotless")
  project.afterEvaluate {
    configure<SpotlessExtension> {
      java {
        eclipse().configFile(file(layout.buildDirectory.file(PATH_CODESTYLE)))
        licenseHeader(LICENSE_HEADER)
        importOrder()
        removeUnusedImports()
        trimTrailingWhitespace()
      }
    }
  }
}

private fun Project.configurePluginsJacoco(ext: CalrovoJvmExtension) {
  // jacoco code coverage analysis
  // note: adding this plugin creates tasks and extensions to support coverage reporting
  project.pluginManager.apply("jacoco")

  // configure jacoco settings
  project.afterEvaluate {
    configure<JacocoPluginExtension> {
      toolVersion = ext.jacoco.toolVersion.get()
    }
  }
}

private fun Project.configureTasksLint(ext: CalrovoJvmExtension) {
  // pass over all tasks and add the lint task dependency
  project.tasks.register(TASK_LINT) {
    description = "runs the linting tasks, does not run any tests"
    dependsOn(
      project.tasks.withType(Pmd::class.java),
      project.tasks.withType(Checkstyle::class.java),
      project.tasks.withType(SpotBugsTask::class.java),
    )
  }

  // pmd copy rules task
  val pmdCopyRules = project.tasks.register(TASK_PMD_COPY_RULES, CopyResource::class.java) {
    description = "copy the pmd rules"
    dest.set(project.layout.buildDirectory.file(PATH_PMD))
    source.set("/pmd/rules.xml")
  }

  // ensure pmd rules are passed through to pmd plugin
  project.tasks.withType(Pmd::class.java).configureEach {
    dependsOn(pmdCopyRules)
  }

  // generate code-styling rules for google-java code style
  val codeStyleCopyRules = project.tasks.register(TASK_CODESTYLE_COPY_RULES, CopyResource::class.java) {
    description = "copy the java code style rules"
    dest.set(project.layout.buildDirectory.file(PATH_CODESTYLE))
    source.set("/codestyle/java-google-style.xml")
  }

  // re-apply spotless formatting after style is copied
  project.tasks.named("spotlessApply") {
    dependsOn(codeStyleCopyRules)
  }

  // enforce spotless formatting during check tasks
  project.tasks.named("check") { dependsOn(project.tasks.named("spotlessApply")) }

  // copy checkstyle rules for style enforcement
  val checkstyleCopyRules = project.tasks.register(
    TASK_CHECKSTYLE_COPY_RULES,
    CopyResource::class.java,
  ) {
    description = "copy the checkstyle rules"
    dest.set(project.layout.buildDirectory.file(PATH_CHECKSTYLE))
    source.set("/checkstyle/checkstyle.xml")
  }

  project.tasks.withType(Checkstyle::class.java).configureEach {
    dependsOn(checkstyleCopyRules)
  }

  // copy checkstyle suppressions list for suppressing rules on some classes
  val checkstyleCopySuppressions = project.tasks.register(
    TASK_CHECKSTYLE_COPY_SUPPRESSIONS,
    CopyResource::class.java,
  ) {
    description = "copy the checkstyle suppressions"
    dest.set(project.layout.buildDirectory.file(PATH_CHECKSTYLE_SUPPRESSIONS))
    source.set("/checkstyle/suppressions.xml")
  }

  project.tasks.withType(Checkstyle::class.java).configureEach {
    dependsOn(checkstyleCopySuppressions)
  }

  // extra spotbugs rules
  val spotbugsCopyRules = project.tasks.register(TASK_SPOTBUGS_COPY_RULES, CopyResource::class.java) {
    description = "copy the spotbugs exclude filter"
    dest.set(project.layout.buildDirectory.file(PATH_SPOTBUGS))
    source.set("/spotbugs/exclude-filter.xml")
    // The placeholder in the copied filter is replaced by the excludes, one per line, so two
    // excludes become two lines.
    sourceTemplateKey.set("{ADDITIONAL_MATCH_EXCLUDES}")
    sourceTemplateValue.set(
      ext.spotbugs.excludes.map { excludes -> excludes.joinToString("\n") },
    )
  }

  project.tasks.withType(SpotBugsTask::class.java).configureEach {
    dependsOn(spotbugsCopyRules)
  }

  // ensure tasks run if relocated rules are added
  project.tasks.withType(Checkstyle::class.java).configureEach {
    inputs.file(project.layout.buildDirectory.file(PATH_CHECKSTYLE))
  }

  // never treat checkstyleMain as up to date
  project.tasks.named("checkstyleMain", Checkstyle::class.java) {
    outputs.upToDateWhen { false }
  }
}

/**
 * Configures all testing tasks and tasks that support testing.
 */
private fun Project.configureTasksTest() {
  // jacoco validation and test report tasks
  val taskJacocoTestReport: TaskProvider<JacocoReport> = project.tasks.named("jacocoTestReport", JacocoReport::class.java) {
    // Only sets the order; running the report does not force the tests to run.
    mustRunAfter(project.tasks.named("test"))
    reports {
      xml.required.set(true)
      html.required.set(true)
    }
  }

  project.tasks.named(
    "jacocoTestCoverageVerification",
    JacocoCoverageVerification::class.java,
  ) {
    violationRules {
      // Coverage below the rules is reported but does not fail the build.
      isFailOnViolation = false
    }
  }

  project.tasks.register("calrovoAllTests", Test::class.java) {
    // customize test logging
    testLogging {
      events("failed", "skipped")
      exceptionFormat = TestExceptionFormat.FULL
    }
    // The coverage report runs after calrovoAllTests, even when tests fail.
    finalizedBy(taskJacocoTestReport)
  }
}

/**
 * Configure generate tasks and format tasks.
 */
private fun Project.configureTasksGenerateAndFormat() {
  val generate = project.tasks.register(TASK_GENERATE) {
    description = "generate code"
  }

  // openapi-generator
  project.pluginManager.withPlugin("org.openapi.generator") {
    // This dependency is added only if the openapi plugin is applied; otherwise generate does
    // nothing.
    generate.configure {
      dependsOn(project.tasks.named("openApiGenerate"))
    }
  }

  // jsonschema2pojo code generation
  project.pluginManager.withPlugin("com.github.eirnym.js2p") {
    // This dependency is added only if the js2p plugin is applied.
    generate.configure {
      dependsOn(project.tasks.named("generateJsonSchema2Pojo"))
    }
  }

  // format code
  project.tasks.register(TASK_FORMAT) {
    description = "format code"
    dependsOn(
      project.tasks.named("spotlessApply"),
      generate,
    )
  }
}
