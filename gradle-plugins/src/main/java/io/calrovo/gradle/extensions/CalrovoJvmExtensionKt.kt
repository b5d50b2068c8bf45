/*
 * Shared defaults and names for the JVM extensions, plus a helper that registers a nested
 * extension on CalrovoJvmExtension.
 */
@file:JvmName("CalrovoJvmExtensionKt")

package io.calrovo.gradle.extensions

import io.calrovo.gradle.CALROVO_BUILD_DIR
import org.gradle.api.GradleException
import org.gradle.api.plugins.ExtensionAware
import org.gradle.jvm.toolchain.JavaLanguageVersion
import org.gradle.kotlin.dsl.create
import org.jetbrains.kotlin.gradle.dsl.KotlinVersion

internal inline fun <reified T : Any> CalrovoJvmExtension.createNested(name: String): T {
    // This works only on a Gradle-decorated instance that is ExtensionAware; otherwise a
    // GradleException is raised. The create call throws if the name is already taken.
    val ext = (this as? ExtensionAware)?.extensions?.create<T>(name)
    return ext ?: throw GradleException("could not register $name")
}

/**
 * This is a path string, not a file, so resolving it is left to whoever reads it.
 */
internal const val SPOTLESS_CONFIG_JAVA = CALROVO_BUILD_DIR + "codestyle/java-google-style.xml"
internal const val SPOTLESS_CONFIG_SQL = "tools/gradle/codestyle/sql-dbeaver.properties"
internal const val VERSION_CHECKSTYLE = "10.22.0"
internal const val VERSION_JACOCO = "0.8.12"
internal const val VERSION_KTLINT = "1.7.1"
internal const val VERSION_PMD = "7.12.0"
internal val VERSION_JAVA = JavaLanguageVersion.of(21)
internal val VERSION_KOTLIN = KotlinVersion.KOTLIN_2_2

internal const val EXT_NAME_JVM = "calrovo"
