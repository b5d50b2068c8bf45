package io.calrovo.gradle.plugins

import com.diffplug.gradle.spotless.SqlExtension
import io.calrovo.gradle.extensions.CalrovoJvmExtension
import org.gradle.api.Action
import org.gradle.api.Project

internal class SqlSpotlessConfigurer(private val ext: CalrovoJvmExtension, private val project: Project) :
    Action<SqlExtension> {

    @Suppress("UnstableApiUsage")
    override fun execute(sql: SqlExtension) {
        sql.target("**/*.sql")
        sql.targetExclude(ext.spotless.excludes)
        val config = sql.dbeaver()
        config.configFile(project.rootProject.file(ext.spotless.configFileSql))
    }
}
