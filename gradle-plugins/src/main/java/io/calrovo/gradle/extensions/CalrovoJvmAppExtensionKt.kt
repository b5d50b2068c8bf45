/*
 * Declares a module-internal extension name constant, exposed to Java under a fixed file-class
 * name.
 */
@file:JvmName("CalrovoJvmAppExtensionKt")

package io.calrovo.gradle.extensions

internal const val EXT_NAME_JVM_APP = "application"
