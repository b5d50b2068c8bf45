/*
 * Locates the docker executable by probing a few candidates and caches the first one that works in
 * a file-level variable, so every task calling findDockerCommand in the same class loader shares
 * one lookup.
 */
@file:JvmName("DockerBuildxTaskKt")

package io.calrovo.gradle.tasks

import java.io.OutputStream
import org.gradle.process.ExecOperations

/**
 * An empty value means no lookup has happened yet.
 */
private var dockerLocation: String = ""

/**
 * Finds the docker command.
 *
 * Initially will try "docker" from the PATH, then /usr/local/bin/docker, then C:\Program Files\Docker\Docker.
 */
internal fun findDockerCommand(execOperations: ExecOperations): String {
    if (dockerLocation != "") {
        return dockerLocation
    }

    val locations =
        listOf(
            "docker",
            "/usr/local/bin/docker",
            "C:\\Program Files\\Docker\\Docker",
        )

    for (location in locations) {
        try {
            val result =
                execOperations.exec {
                    commandLine(location, "--version")
                    standardOutput = OutputStream.nullOutputStream()
                    errorOutput = OutputStream.nullOutputStream()
                    isIgnoreExitValue = true
                }

            // The first candidate whose --version exits with zero wins; an exec that throws, such
            // as for a missing executable, moves on to the next.
            if (result.exitValue == 0) {
                dockerLocation = location
                return dockerLocation
            }
        } catch (e: Exception) {
            // try the next location
        }
    }

    // With no candidate working, plain docker is cached anyway, so a failure surfaces when the
    // real command runs.
    dockerLocation = "docker"

    return dockerLocation
}
