/*
 * The example host, in place of Gradle's launcher, which can't be had here: it builds the project
 * in the given folder with ProjectBuilder, evaluates it with the folder's build.gradle, then
 * runs each named task after the tasks it depends on, printing what each task prints.
 */
package io.calrovo.gradle.example

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Task
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.tasks.TaskExecutionOutcome
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.internal.logging.LoggingOutputInternal
import org.gradle.testfixtures.ProjectBuilder

// Gradle's worker threads outlive the build, so the host ends the process itself.
fun main(args: Array<String>) {
    try {
        build(args)
    } catch (e: Exception) {
        System.err.println("BUILD FAILED: " + generateSequence<Throwable>(e) { it.cause }.joinToString(": ") { "${it.message}" })
        exitProcess(1)
    }
    exitProcess(0)
}

private fun build(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: <project folder> <task>..." }
    val dir = File(args[0]).absoluteFile
    val project =
        ProjectBuilder.builder()
            .withProjectDir(dir)
            .withName(dir.name)
            .withGradleUserHomeDir(File(System.getProperty("user.home"), ".gradle"))
            .build()
    // Gradle's console: what tasks log at lifecycle level and above, and their reports
    (project as ProjectInternal).services.get(LoggingOutputInternal::class.java).attachSystemOutAndErr()
    // evaluate() applies the folder's build.gradle, then runs the afterEvaluate actions
    project.evaluate()

    val done = mutableSetOf<Task>()
    args.drop(1).forEach { runTask(project.tasks.getByName(it), done) }
}

private fun runTask(task: Task, done: MutableSet<Task>) {
    if (!done.add(task)) {
        return
    }
    task.taskDependencies.getDependencies(task).sortedBy { it.name }.forEach { runTask(it, done) }
    println("> Task ${task.path}")
    // As Gradle's executor does, the folders of the task's outputs exist before it runs.
    task.outputs.files.forEach { it.parentFile.mkdirs() }
    task.actions.forEach { it.execute(task) }
    // Done, so later tasks may read what this one produced.
    (task as TaskInternal).state.setOutcome(TaskExecutionOutcome.EXECUTED)
}
