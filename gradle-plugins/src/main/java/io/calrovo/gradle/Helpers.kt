/*
 * Helpers that look up or create extensions by type on an extension container, plus
 * build-directory path constants.
 */
package io.calrovo.gradle

import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.plugins.ExtensionContainer
import org.gradle.kotlin.dsl.create
import org.gradle.kotlin.dsl.findByType
import org.gradle.kotlin.dsl.getByType

/**
 * Convenience function to get or create an extension of the given type.
 */
inline fun <reified T : Any> ExtensionContainer.maybeCreate(name: String = "calrovo"): T =
    findByType<T>() ?: create(name)

/**
 * Convenience function to retrieve a nested extension from a parent extension.
 */
inline fun <reified P : Any, reified C : Any> ExtensionContainer.getByNestedType(): C {
    // A missing parent or missing child makes getByType throw on its own, so the exception below
    // is reached only when the parent is not ExtensionAware.
    val parentExt = getByType<P>() as? ExtensionAware
    return parentExt?.extensions?.getByType<C>() ?: throw IllegalArgumentException("nested type does not exist")
}

internal const val CALROVO_BUILD_DIR = "build/calrovo/"
/**
 * The trailing slashes let names be appended directly, giving build/calrovo/docker/.
 */
internal const val CALROVO_BUILD_DOCKER_DIR = CALROVO_BUILD_DIR + "docker/"
