/*
 * Finalizes a Test task with jacocoTestReport; named throws unless that task is already registered
 * when execute runs.
 */
package io.calrovo.gradle.plugins

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.tasks.testing.Test

class JacocoReportFinalizer(private val project: Project) : Action<Test> {
  override fun execute(test: Test) {
    test.finalizedBy(project.tasks.named("jacocoTestReport"))
  }
}
