package io.calrovo.gradle.plugins

import org.gradle.api.plugins.BasePluginExtension
import org.gradle.api.reflect.TypeOf

/**
 * Subclassing TypeOf captures BasePluginExtension as its type argument for typed extension lookups.
 */
class BasePluginExtensionType : TypeOf<BasePluginExtension>()
