/*
 * Switches a JVM test suite to JUnit Jupiter, then gives each target the project and the shared
 * reporter through JvmTestSuiteTargetConfigurer.
 */
package io.calrovo.gradle.plugins

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.plugins.jvm.JvmTestSuite
import org.gradle.api.tasks.testing.TestDescriptor
import org.gradle.api.tasks.testing.TestResult
import org.gradle.kotlin.dsl.KotlinClosure2

class JvmTestSuiteConfigurer(
  private val project: Project,
  private val testReporter: KotlinClosure2<TestDescriptor, TestResult, Unit>,
) : Action<JvmTestSuite> {
  override fun execute(suite: JvmTestSuite) {
    suite.apply {
      useJUnitJupiter()
      // all covers targets that exist now and any added later.
      targets.all(JvmTestSuiteTargetConfigurer(project, testReporter))
    }
  }
}
