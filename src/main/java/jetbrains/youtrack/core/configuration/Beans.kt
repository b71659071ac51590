/*
 * Exposes the central manager bean, looked up by name from the service locator on every access.
 */
package jetbrains.youtrack.core.configuration

import jetbrains.youtrack.spring.runtime.ServiceLocator
import webr.framework.controller.CentralManager

val centralManager: CentralManager
    get() = ServiceLocator.getBean("centralManager") as CentralManager
