// Stand-in for the host's API: the xdl-aware Gradle provides this type; this copy declares only the
// members the project calls, so that the plugin, the runtime and generated code compile and run.

package org.gradle.api.xdl

/** A typed view of a configuration record, generated from a schema. */
interface Facade
