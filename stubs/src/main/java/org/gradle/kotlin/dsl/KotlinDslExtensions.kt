/*
 * Stand-in for the parts of Gradle's Kotlin DSL that the plugins import; no registry serves the
 * real jar. Only the called functions are here. Each is inline and hands on to Gradle's own Java
 * API, so the compiled plugins hold no reference to this file.
 */
@file:Suppress("NOTHING_TO_INLINE")

package org.gradle.kotlin.dsl

import kotlin.reflect.KClass
import org.gradle.api.DomainObjectCollection
import org.gradle.api.NamedDomainObjectCollection
import org.gradle.api.NamedDomainObjectProvider
import org.gradle.api.PolymorphicDomainObjectContainer
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.model.ObjectFactory
import org.gradle.api.plugins.ExtensionContainer
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider

inline fun <reified T : Any> ExtensionContainer.create(name: String, vararg constructionArguments: Any): T =
    create(name, T::class.java, *constructionArguments)

inline fun <reified T : Any> ExtensionContainer.findByType(): T? = findByType(T::class.java)

inline fun <reified T : Any> ExtensionContainer.getByType(): T = getByType(T::class.java)

inline fun <reified T : Any> ExtensionContainer.configure(noinline configuration: T.() -> Unit) =
    configure(T::class.java, configuration)

inline fun <reified T : Any> Project.configure(noinline configuration: T.() -> Unit) = extensions.configure(configuration)

inline fun Project.repositories(configuration: RepositoryHandler.() -> Unit) = repositories.configuration()

inline fun <reified T : Any> ObjectFactory.property(): Property<T> = property(T::class.java)

inline fun <reified T : Any> ObjectFactory.listProperty(): ListProperty<T> = listProperty(T::class.java)

inline fun <reified K : Any, reified V : Any> ObjectFactory.mapProperty(): MapProperty<K, V> =
    mapProperty(K::class.java, V::class.java)

inline fun <reified T : Any> ObjectFactory.newInstance(vararg parameters: Any): T = newInstance(T::class.java, *parameters)

inline fun <reified S : Any> DomainObjectCollection<in S>.withType(): DomainObjectCollection<S> = withType(S::class.java)

inline fun <reified T : Task> TaskContainer.named(name: String, noinline configuration: T.() -> Unit): TaskProvider<T> =
    named(name, T::class.java, configuration)

inline fun <T : Any, U : T> NamedDomainObjectCollection<T>.named(
    name: String,
    type: KClass<U>,
    noinline configuration: U.() -> Unit,
): NamedDomainObjectProvider<U> = named(name, type.java, configuration)

inline fun <reified T : Any> PolymorphicDomainObjectContainer<in T>.register(name: String): NamedDomainObjectProvider<T> =
    register(name, T::class.java)

inline fun <reified T : Any> PolymorphicDomainObjectContainer<in T>.register(
    name: String,
    noinline configuration: T.() -> Unit,
): NamedDomainObjectProvider<T> = register(name, T::class.java, configuration)

inline fun <reified T : Any> PolymorphicDomainObjectContainer<in T>.create(name: String, noinline configuration: T.() -> Unit): T =
    create(name, T::class.java, configuration)

/**
 * A wrong type throws a plain ClassCastException here, whereas Gradle's Kotlin DSL throws
 * IllegalArgumentException naming the element, its type and the container.
 */
inline fun <reified T : Any> NamedDomainObjectCollection<out Any>.getByName(name: String): T = getByName(name) as T

inline operator fun <T : Any> NamedDomainObjectCollection<T>.get(name: String): T = getByName(name)
