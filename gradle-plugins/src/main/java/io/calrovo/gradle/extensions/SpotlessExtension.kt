package io.calrovo.gradle.extensions

import javax.inject.Inject
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.kotlin.dsl.listProperty
import org.gradle.kotlin.dsl.property

@Suppress("UnstableApiUsage")
open class SpotlessExtension @Inject constructor(objects: ObjectFactory) {
    val configFileJava: Property<String> = objects.property<String>().convention(SPOTLESS_CONFIG_JAVA)
    val configFileSql: Property<String> = objects.property<String>().convention(SPOTLESS_CONFIG_SQL)
    /**
     * No convention is set, so the list stays empty unless a build adds to it.
     */
    val excludes = objects.listProperty<String>()
}
