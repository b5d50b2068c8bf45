package io.calrovo.gradle.plugins

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Test fixture applied by the id com.github.eirnym.js2p, a plugin that only Gradle's plugin portal
 * serves: it registers the task that the real plugin adds.
 */
class Js2pFixturePlugin : Plugin<Project> {
  override fun apply(target: Project) {
    target.tasks.register("generateJsonSchema2Pojo")
  }
}
