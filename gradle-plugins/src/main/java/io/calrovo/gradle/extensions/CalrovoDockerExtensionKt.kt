/*
 * Holds the extension name constant for the Docker settings.
 */
@file:JvmName("CalrovoDockerExtensionKt")

package io.calrovo.gradle.extensions

internal const val EXT_NAME_DOCKER = "docker"
