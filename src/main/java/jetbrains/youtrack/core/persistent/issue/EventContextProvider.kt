package jetbrains.youtrack.core.persistent.issue

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * Resolved by bean name on every call; a bean of another type fails the cast.
 */
fun getEventContextProvider(): EventContextProvider = ServiceLocator.getBean("eventContextProvider") as EventContextProvider

/**
 * The time and user of the event being processed, handed in by the rest of the server.
 */
interface EventContextProvider {
    val currentTime: Long
    val currentUser: XdUser?
}
