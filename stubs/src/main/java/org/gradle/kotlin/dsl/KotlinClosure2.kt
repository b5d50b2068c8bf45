/*
 * Stand-in for the Kotlin DSL's two-argument closure adapter, which no registry serves: it lets a
 * Kotlin function go where Gradle takes a Groovy Closure, such as Test.afterSuite. Groovy calls
 * doCall with the closure's two arguments.
 */
package org.gradle.kotlin.dsl

import groovy.lang.Closure

class KotlinClosure2<V1, V2, V : Any>(private val function: (V1, V2) -> V?) : Closure<V?>(null) {
    fun doCall(first: V1, second: V2): V? = function(first, second)
}
