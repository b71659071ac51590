/*
 * Exposes a hosted flag and a central manager bean lookup.
 */
package jetbrains.youtrack.core

import jetbrains.youtrack.spring.runtime.ServiceLocator

import webr.framework.controller.CentralManager

/**
 * Read once at class load; it is true only when the property's value equals "true", ignoring case.
 */
val isYoutrackHosted = java.lang.Boolean.getBoolean("jetbrains.youtrack.hosted")

val centralManager: CentralManager
    get() = getBean("centralManager")
