package com.ca.dxapm.sdk.gradle.plugin

import java.net.URL

/**
 * What one class instrumenter needs: the classpath for frame computation and the user settings
 * the visitor reads.
 */
data class InstrumentationConfig(
    val runtimeClasspath: List<URL>,
    val logVisits: Boolean,
    val disableHttp: Boolean,
    val disableUI: Boolean
)
