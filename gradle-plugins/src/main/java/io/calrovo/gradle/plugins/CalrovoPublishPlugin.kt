/*
 * Applies the shared jvm plugin and maven-publish, then registers one credentialed Maven
 * repository and one publication of the java component.
 */
package io.calrovo.gradle.plugins

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.create
import org.gradle.kotlin.dsl.get
import java.net.URI

class CalrovoPublishPlugin : Plugin<Project> {
  override fun apply(target: Project) {
    target.configurePlugins()
  }
}

const val PLUGIN_ID_PUBLISH = "io.calrovo.gradle.publish"

private fun Project.configurePlugins() {
  with(pluginManager) {
    apply(CalrovoJvmPlugin::class.java)
    apply("maven-publish")
  }

  configure<PublishingExtension> {
    repositories {
      maven {
        name = "cloudrepo"
        url = URI("https://repo.example/repositories/public-jars")
        credentials {
          // Read from the environment at apply time; an unset variable gives null.
          username = System.getenv("CLOUDREPO_USER")
          password = System.getenv("CLOUDREPO_PASSWORD")
        }
      }
    }

    publications {
      create<MavenPublication>("publish") {
        // Looked up eagerly, so the java component must already exist when this plugin applies.
        from(components["java"])
      }
    }
  }
}
