@file:JvmName("HelpersKt")

package io.calrovo.gradle

import org.gradle.api.plugins.ExtensionContainer
import org.gradle.kotlin.dsl.findByType

const val CALROVO_BUILD_DIR = "build/calrovo/"

/**
 * Looks up by type, so the name is used only when no extension of type T exists yet.
 */
inline fun <reified T : Any> ExtensionContainer.maybeCreate(name: String = "calrovo"): T =
    findByType<T>() ?: create(name, T::class.java)
