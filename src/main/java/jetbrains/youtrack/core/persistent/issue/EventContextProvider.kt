package jetbrains.youtrack.core.persistent.issue

import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * Resolved by bean name on every call; a bean of another type fails the cast.
 */
fun getEventContextProvider(): EventContextProvider = ServiceLocator.getBean("eventContextProvider") as EventContextProvider
