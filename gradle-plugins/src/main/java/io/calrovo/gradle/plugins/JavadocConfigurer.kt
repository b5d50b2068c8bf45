/*
 * Changes the options of each Javadoc task it is given; the cast fails if they are not standard
 * doclet options.
 */
package io.calrovo.gradle.plugins

import org.gradle.api.Action
import org.gradle.api.tasks.javadoc.Javadoc
import org.gradle.external.javadoc.StandardJavadocDocletOptions

object JavadocConfigurer : Action<Javadoc> {
  /**
   * With -quiet given as the value, the command line carries both flags.
   */
  override fun execute(javadoc: Javadoc) {
    /*
     * This option disables all javadoc linting.
     */
    (javadoc.options as StandardJavadocDocletOptions).addStringOption("Xdoclint:none", "-quiet")
  }
}
