/*
 * Holds the extension name constant for the kube-reload settings.
 */
@file:JvmName("CalrovoKubeReloadExtensionKt")

package io.calrovo.gradle.extensions

internal const val EXT_NAME_KUBE_RELOAD = "kubeReload"
