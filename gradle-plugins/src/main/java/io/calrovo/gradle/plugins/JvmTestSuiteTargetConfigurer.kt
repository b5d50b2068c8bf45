/*
 * Sends each test suite target's Test task to TestTaskConfigurer, with the project and the
 * reporter closure this class holds.
 */
package io.calrovo.gradle.plugins

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.plugins.jvm.JvmTestSuiteTarget
import org.gradle.api.tasks.testing.TestDescriptor
import org.gradle.api.tasks.testing.TestResult
import org.gradle.kotlin.dsl.KotlinClosure2

class JvmTestSuiteTargetConfigurer(
  private val project: Project,
  private val testReporter: KotlinClosure2<TestDescriptor, TestResult, Unit>,
) : Action<JvmTestSuiteTarget> {
  override fun execute(target: JvmTestSuiteTarget) {
    // The work is deferred through the task provider, so it runs only when the task is realized.
    target.testTask.configure(TestTaskConfigurer(project, testReporter))
  }
}
