/*
 * Configures each Test task in four steps. It registers an action that fires only if the
 * Develocity plugin is applied, and logs started, passed, failed and skipped events with full
 * exception output. It then attaches the shared suite-summary reporter and finalizes the task with
 * jacocoTestReport. The jacoco plugin must already be applied, because the report task is looked
 * up by name.
 */
package io.calrovo.gradle.plugins

import com.gradle.develocity.agent.gradle.test.DevelocityTestConfiguration
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.plugins.AppliedPlugin
import org.gradle.api.tasks.testing.Test
import org.gradle.api.tasks.testing.TestDescriptor
import org.gradle.api.tasks.testing.TestResult
import org.gradle.api.tasks.testing.logging.TestExceptionFormat
import org.gradle.api.tasks.testing.logging.TestLogEvent
import org.gradle.api.tasks.testing.logging.TestLoggingContainer
import org.gradle.kotlin.dsl.KotlinClosure2

/**
 * Configures a [Test] task.
 */
internal class TestTaskConfigurer(
  private val project: Project,
  private val testReporter: KotlinClosure2<TestDescriptor, TestResult, Unit>,
) : Action<Test> {
  override fun execute(test: Test) {
    // Apply Develocity configuration
    project.pluginManager.withPlugin("com.gradle.develocity", develocityConfigurer(test))

    // Configure test logging
    test.testLogging(
      Action<TestLoggingContainer> {
        events =
          setOf(
            TestLogEvent.PASSED,
            TestLogEvent.FAILED,
            TestLogEvent.STARTED,
            TestLogEvent.SKIPPED,
          )
        exceptionFormat = TestExceptionFormat.FULL

        // The reporter is attached through afterSuite, so it sees every suite and filters down to
        // the root suite itself.
        test.afterSuite(testReporter)
      },
    )

    // Finalize the task with the jacocoTestReport
    test.finalizedBy(project.tasks.named("jacocoTestReport"))
  }

  /**
   * On CI, where the CI variable is set, a failed test is retried once before it fails the task.
   */
  private fun develocityConfigurer(test: Test) =
    Action<AppliedPlugin> {
      test.extensions.configure(DevelocityTestConfiguration::class.java) {
        testRetry {
          if (System.getenv("CI") != null) {
            maxRetries.set(1)
          }
        }
      }
    }
}
