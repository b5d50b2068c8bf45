/*
 * Sets test logging to report started, passed, failed and skipped tests with full exception
 * detail, and adds the reporter closure to the Test task as a listener.
 */
package io.calrovo.gradle.plugins

import org.gradle.api.Action
import org.gradle.api.tasks.testing.Test
import org.gradle.api.tasks.testing.TestDescriptor
import org.gradle.api.tasks.testing.TestResult
import org.gradle.api.tasks.testing.logging.TestExceptionFormat
import org.gradle.api.tasks.testing.logging.TestLogEvent
import org.gradle.api.tasks.testing.logging.TestLoggingContainer
import org.gradle.kotlin.dsl.KotlinClosure2

class TestLoggingConfigurer(
  private val test: Test,
  private val testReporter: KotlinClosure2<TestDescriptor, TestResult, Unit>,
) : Action<TestLoggingContainer> {
  override fun execute(testLogging: TestLoggingContainer) {
    testLogging.apply {
      // Standard output and error events are left out, so the test's own console output is not
      // among the logged events.
      events = setOf(TestLogEvent.PASSED, TestLogEvent.FAILED, TestLogEvent.STARTED, TestLogEvent.SKIPPED)
      exceptionFormat = TestExceptionFormat.FULL
    }
    // The reporter goes on the Test task, not on the logging container, and is called after every
    // suite, including the root.
    test.afterSuite(testReporter)
  }
}
