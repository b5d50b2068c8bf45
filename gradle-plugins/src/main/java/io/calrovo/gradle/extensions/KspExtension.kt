/*
 * Gradle extension exposing a configurable list of annotation name strings, built through the
 * injected ObjectFactory.
 */
package io.calrovo.gradle.extensions

import javax.inject.Inject
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.ListProperty

/**
 * Kept open so Gradle can create a decorated subclass that supplies the ObjectFactory.
 */
open class KspExtension @Inject constructor(objects: ObjectFactory) {
    val annotations: ListProperty<String> = objects.listProperty(String::class.java)
}
