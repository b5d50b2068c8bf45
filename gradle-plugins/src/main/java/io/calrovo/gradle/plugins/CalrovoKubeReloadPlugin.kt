/*
 * Builds a project's docker image and rolls it into a deployment on a local kubernetes cluster.
 * Applying the plugin creates nested docker and kubeReload settings under the calrovo extension
 * and registers three chained tasks: dockerBuildImage, then tagKubeReloadImage, then kubeReload.
 * The tag task tags the freshly built image with its own id and reads that id and the repository
 * through lazy providers. kubeReload checks its settings and the current kube context before it
 * runs kubectl set image and then rollout status in the fixed namespace.
 */
package io.calrovo.gradle.plugins

import com.bmuschko.gradle.docker.DockerRemoteApiPlugin
import com.bmuschko.gradle.docker.tasks.image.DockerBuildImage
import com.bmuschko.gradle.docker.tasks.image.DockerTagImage
import io.calrovo.gradle.extensions.CalrovoDockerExtension
import io.calrovo.gradle.extensions.CalrovoJvmExtension
import io.calrovo.gradle.extensions.CalrovoKubeReloadExtension
import io.calrovo.gradle.extensions.EXT_NAME_DOCKER
import io.calrovo.gradle.extensions.EXT_NAME_KUBE_RELOAD
import io.calrovo.gradle.extensions.createNested
import io.calrovo.gradle.getByNestedType
import java.io.ByteArrayOutputStream
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.kotlin.dsl.getByName
import org.gradle.kotlin.dsl.getByType
import org.gradle.kotlin.dsl.register

class CalrovoKubeReloadPlugin : Plugin<Project> {
    override fun apply(target: Project) {
        // The JVM plugin has to be applied first, because getByType on the next line throws if the
        // calrovo extension is not registered yet.
        target.pluginManager.apply(CalrovoJvmPlugin::class.java)
        // Both settings live under calrovo, where configureTasks and the tag task look for them.
        val calrovo = target.extensions.getByType<CalrovoJvmExtension>()
        target.configureDockerBuildImage(calrovo.createNested<CalrovoDockerExtension>(EXT_NAME_DOCKER))
        target.configureTasks(calrovo.createNested<CalrovoKubeReloadExtension>(EXT_NAME_KUBE_RELOAD))
    }
}

const val PLUGIN_ID_KUBE_RELOAD = "io.calrovo.gradle.kube-reload"
const val CALROVO_NAMESPACE = "ab"
const val TASK_KUBE_RELOAD = "kubeReload"

/**
 * Reads the active context from kubectl and trims the trailing newline. It throws, and so fails
 * the task, unless the context is one of three local names, which stops any kubectl change from
 * reaching another cluster.
 */
fun assertLocalKubeContext(task: Task) {
    val kubectx = ByteArrayOutputStream().use {
        task.project.exec {
            commandLine = listOf("kubectl")
            args = listOf("config", "current-context")
            standardOutput = it
        }

        it.toString().trim()
    }

    if (kubectx != "colima-ab-control-plane" && kubectx != "docker-desktop" && kubectx != "minikube") {
        throw RuntimeException("Can't use ${task.name} in kube context '$kubectx'. Need to be in a local kube context.")
    }

    task.logger.lifecycle("Checked for local kube context passed ($kubectx)")
}

/**
 * Registers the image build that tagKubeReloadImage tags: the Dockerfile, with its folder as the
 * context, builds calrovo/<imageName>. The remote API plugin gives the docker tasks their client.
 */
internal fun Project.configureDockerBuildImage(docker: CalrovoDockerExtension) {
    pluginManager.apply(DockerRemoteApiPlugin::class.java)
    tasks.register<DockerBuildImage>("dockerBuildImage") {
        dockerFile.set(docker.dockerfile)
        // The build context is the folder that holds the Dockerfile, so docker/Dockerfile builds
        // with docker/ as its context.
        inputDir.set(project.layout.dir(docker.dockerfile.map { it.asFile.parentFile }))
        buildArgs.set(docker.buildArgs)
        // An imageName of api gives calrovo/api, the same string the tag task's repository
        // provider builds.
        images.add(docker.imageName.map { "calrovo/$it" })
    }
}

internal fun Project.configureTasks(ext: CalrovoKubeReloadExtension) {
    /**
     * Tags the latest built docker image with its image id, so every rebuild
     * produces a new tag that the deployment can be updated to.
     */
    val tagKubeReloadImage = tasks.register<DockerTagImage>("tagKubeReloadImage") {
        description = "tag the latest build docker image with its id for usage in $TASK_KUBE_RELOAD"
        dependsOn("dockerBuildImage")

        // The provider is resolved lazily, once the task reads its inputs, and by then
        // dockerBuildImage has run through dependsOn and its imageId is set.
        val imageIdProvider = this@configureTasks.provider {
            val dockerBuildImageTask = this@configureTasks.tasks.getByName<DockerBuildImage>("dockerBuildImage")
            dockerBuildImageTask.imageId.get()
        }

        imageId.set(imageIdProvider)
        // The id serves as both source and tag, so each new build changes the image reference and
        // makes set image start a rollout.
        tag.set(imageIdProvider)

        // Repository is the calrovo org plus the image name from the nested docker extension.
        val repositoryProvider = this@configureTasks.provider {
            val dockerExtension = project.extensions.getByNestedType<CalrovoJvmExtension, CalrovoDockerExtension>()
            "calrovo/${dockerExtension.imageName.get()}"
        }

        repository.set(repositoryProvider)
    }

    tasks.register(TASK_KUBE_RELOAD) {
        description = "builds the project and redeploys the new docker image into the local running kubernetes deployment"

        dependsOn(tagKubeReloadImage)

        // Assigning actions replaces any existing ones, and they run in list order: settings
        // check, context check, then the kubectl calls.
        actions = listOf(
            Action<Task> {
                // This check runs before the get() calls further down, so a missing setting gives
                // this message instead of a bare missing-value error.
                if (!ext.deployment.isPresent || !ext.container.isPresent) {
                    throw RuntimeException("Required to specify calrovo.kubeReload.deployment and calrovo.kubeReload.container")
                }
            },

            /**
             * Guards that this plugin can only "run" from local dev kube.
             */
            Action<Task> {
                assertLocalKubeContext(this)
            },

            Action<Task> {
                val deployment = ext.deployment.get()
                val container = ext.container.get()
                // The repository and tag are read from the tag task, so the deployment gets
                // exactly what was tagged. For deployment web and container app, this gives set
                // image deployment/web app=calrovo/api:<id>.
                val image = tagKubeReloadImage.get().repository.get()
                val tag = tagKubeReloadImage.get().tag.get()

                logger.lifecycle("Update image in '$deployment' deployment with '$image:$tag'")

                this@configureTasks.exec {
                    executable = "kubectl"
                    args = listOf("-n", CALROVO_NAMESPACE, "set", "image", "deployment/$deployment", "$container=$image:$tag")
                }
                logger.lifecycle("Waiting for kube deployment to finish ...")

                // This call blocks until the rollout finishes, and exec fails the task on a
                // non-zero kubectl exit.
                this@configureTasks.exec {
                    executable = "kubectl"
                    args = listOf("-n", CALROVO_NAMESPACE, "rollout", "status", "deployment/$deployment")
                }
            },
        )
    }
}
