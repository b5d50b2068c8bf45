/*
 * Top-level JVM build settings: the language and tool versions take their conventions from the
 * CalrovoJvmExtensionKt constants, and each code-quality tool gets one nested settings object. The
 * object factory builds each nested object once and exposes it both as a field and through an
 * Action-taking method, so scripts can configure it in a block.
 */
package io.calrovo.gradle.extensions

import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.jvm.toolchain.JavaLanguageVersion
import org.gradle.kotlin.dsl.newInstance
import org.gradle.kotlin.dsl.property
import org.jetbrains.kotlin.gradle.dsl.KotlinVersion

@Suppress("UnstableApiUsage")
open class CalrovoJvmExtension @Inject constructor(objects: ObjectFactory) {
    // java conventions
    val javaVersion: Property<JavaLanguageVersion> = objects.property<JavaLanguageVersion>().convention(VERSION_JAVA)
    val kotlinVersion: Property<KotlinVersion> = objects.property<KotlinVersion>().convention(VERSION_KOTLIN)
    val ktlintVersion: Property<String> = objects.property<String>().convention(VERSION_KTLINT)

    // code quality
    val checkstyle: CheckstyleExtension = objects.newInstance()
    val jacoco: JacocoExtension = objects.newInstance()
    val pmd: PmdExtension = objects.newInstance()
    val spotless: SpotlessExtension = objects.newInstance()

    /**
     * Runs the block immediately against the same instance the field holds, so the block form and
     * the field form see the same values.
     */
    fun checkstyle(action: Action<CheckstyleExtension>) = action.execute(checkstyle)
    fun jacoco(action: Action<JacocoExtension>) = action.execute(jacoco)
    fun pmd(action: Action<PmdExtension>) = action.execute(pmd)
    fun spotless(action: Action<SpotlessExtension>) = action.execute(spotless)
}
