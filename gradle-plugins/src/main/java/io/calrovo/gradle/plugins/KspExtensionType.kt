/*
 * Subclassing TypeOf records KspExtension as a type token for calls that take a TypeOf.
 */
package io.calrovo.gradle.plugins

import com.google.devtools.ksp.gradle.KspExtension
import org.gradle.api.reflect.TypeOf

class KspExtensionType : TypeOf<KspExtension>()
