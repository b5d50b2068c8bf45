package io.calrovo.gradle.plugins

import com.bmuschko.gradle.docker.DockerExtension
import com.bmuschko.gradle.docker.tasks.image.DockerBuildImage
import io.calrovo.gradle.extensions.CalrovoDockerExtension
import io.calrovo.gradle.extensions.CalrovoJvmExtension
import io.calrovo.gradle.extensions.CalrovoKubeReloadExtension
import io.calrovo.gradle.getByNestedType
import java.io.File
import org.gradle.api.Project
import org.gradle.kotlin.dsl.getByType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * kubeReload on the stand-ins of stubs/: the Docker Engine server, and kubectl first on PATH, whose
 * kubeconfig the build names in KUBECONFIG and whose records lie beside it.
 */
class CalrovoKubeReloadPluginTest {
  @TempDir
  lateinit var dir: File

  /**
   * File(null) throws NullPointerException, so if KUBECONFIG is unset every test fails as soon as
   * the class is instantiated.
   */
  private val kubeconfig = File(System.getenv("KUBECONFIG"))

  private fun kubeContext(name: String) {
    kubeconfig.parentFile.mkdirs()
    // Only current-context is written; the tests show that minikube passes the task's guard and
    // prod-eu is rejected.
    kubeconfig.writeText("apiVersion: v1\nkind: Config\ncurrent-context: $name\n")
  }

  /**
   * A null deployment or container leaves that property unset, which is how the second test
   * reaches the required-settings error.
   */
  private fun kubeReloadProject(name: String, deployment: String?, container: String?): Project {
    val projectDir = File(dir, name).apply { mkdirs() }
    File(projectDir, "Dockerfile").writeText("FROM scratch\nCOPY app.txt /\n")
    File(projectDir, "app.txt").writeText("version 1\n")
    val project = projectWith(projectDir, PLUGIN_ID_KUBE_RELOAD)
    project.extensions.getByNestedType<CalrovoJvmExtension, CalrovoDockerExtension>().imageName.set("shop")
    project.extensions.getByNestedType<CalrovoJvmExtension, CalrovoKubeReloadExtension>().let { kubeReload ->
      deployment?.let { kubeReload.deployment.set(it) }
      container?.let { kubeReload.container.set(it) }
    }
    return project
  }

  @Test
  fun `kubeReload builds and tags the image, then sets it on the deployment in namespace ab and waits for the rollout`() {
    kubeContext("minikube")
    // Clears records of earlier runs, so the deployment file read at the end holds only this run's
    // line.
    File(kubeconfig.parentFile, "kubectl-stand-in").deleteRecursively()
    val engine = ProcessBuilder("python3", "../stubs/docker-engine.py", "0").start()
    try {
      val output = engine.inputReader()
      // The server's first line ends with the port it listens on, e.g. a line ending in :50123
      // gives 50123.
      val port = output.readLine().substringAfterLast(":")
      val project = kubeReloadProject("shop", "shop", "app")
      project.extensions.getByType<DockerExtension>().url.set("tcp://127.0.0.1:$port")
      project.evaluated().runTasks("dockerBuildImage", "tagKubeReloadImage", TASK_KUBE_RELOAD)

      val imageId = (project.tasks.getByName("dockerBuildImage") as DockerBuildImage).imageId.get()
      assertTrue(output.readLine().matches(Regex("built $imageId from \\d+ files as calrovo/shop:latest")))
      assertEquals("tagged $imageId as calrovo/shop:$imageId", output.readLine())
      // kubectl records each set image as a file named namespace/deployment, with one
      // container=image line.
      val deployment = File(kubeconfig.parentFile, "kubectl-stand-in/$CALROVO_NAMESPACE/shop")
      assertEquals(listOf("app=calrovo/shop:$imageId"), deployment.readLines())
    } finally {
      engine.destroy()
    }
  }

  @Test
  fun `kubeReload stops without a deployment or container, and outside a local kube context`() {
    kubeContext("minikube")
    val required = "Required to specify calrovo.kubeReload.deployment and calrovo.kubeReload.container"
    // Each pair leaves exactly one of the two settings unset, and the index keeps the project
    // folders distinct within the shared temp dir.
    listOf(Pair(null, "app"), Pair("shop", null)).forEachIndexed { index, (deployment, container) ->
      val project = kubeReloadProject("unset$index", deployment, container).evaluated()
      assertEquals(required, assertThrows<RuntimeException> { project.runTasks(TASK_KUBE_RELOAD) }.message)
    }

    kubeContext("prod-eu")
    // Both settings are given here, so only the context check can fail.
    val project = kubeReloadProject("remote", "shop", "app").evaluated()
    val guard = assertThrows<RuntimeException> { project.runTasks(TASK_KUBE_RELOAD) }
    assertEquals("Can't use kubeReload in kube context 'prod-eu'. Need to be in a local kube context.", guard.message)
  }
}
