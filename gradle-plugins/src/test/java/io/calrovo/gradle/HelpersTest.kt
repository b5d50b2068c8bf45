/*
 * Checks the two lookup helpers on a project with the app plugin applied. maybeCreate returns the
 * calrovo extension that already exists instead of adding a second one. getByNestedType finds the
 * application extension registered inside it. A project with only the jvm plugin has no such
 * nested extension, so the same lookup throws.
 */
package io.calrovo.gradle

import io.calrovo.gradle.extensions.CalrovoJvmAppExtension
import io.calrovo.gradle.extensions.CalrovoJvmExtension
import io.calrovo.gradle.plugins.PLUGIN_ID_JVM
import io.calrovo.gradle.plugins.PLUGIN_ID_JVM_APP
import io.calrovo.gradle.plugins.projectWith
import java.io.File
import org.gradle.api.UnknownDomainObjectException
import org.gradle.api.plugins.ExtensionAware
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class HelpersTest {
  @TempDir
  lateinit var dir: File

  @Test
  fun `maybeCreate hands back the one calrovo extension, getByNestedType what is nested under it`() {
    // Each project gets its own subfolder of the temp dir, so the two projects share no files.
    val extensions = projectWith(File(dir, "app"), PLUGIN_ID_JVM_APP).extensions

    val calrovo = extensions.maybeCreate<CalrovoJvmExtension>()
    assertSame(extensions.getByName("calrovo"), calrovo)
    // Counting the schema entries of the concrete class shows that only one calrovo extension is
    // registered.
    assertEquals(1, extensions.extensionsSchema.count { it.publicType.concreteClass == CalrovoJvmExtension::class.java })
    val application = (calrovo as ExtensionAware).extensions.getByName("application")
    assertSame(application, extensions.getByNestedType<CalrovoJvmExtension, CalrovoJvmAppExtension>())

    val jvmOnly = projectWith(File(dir, "jvm"), PLUGIN_ID_JVM).extensions
    assertThrows<UnknownDomainObjectException> { jvmOnly.getByNestedType<CalrovoJvmExtension, CalrovoJvmAppExtension>() }
  }
}
