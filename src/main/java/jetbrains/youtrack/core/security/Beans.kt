/*
 * Each accessor looks up a named bean through ServiceLocator on every call, with no caching here;
 * loggedInUser builds on loggedInUserOrNull, which returns principalManager's current principal.
 */
package jetbrains.youtrack.core.security

import javax.ws.rs.ClientErrorException
import javax.ws.rs.core.Response
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.cache.PermissionCache
import jetbrains.youtrack.spring.runtime.ServiceLocator

fun getSecurity(): Security = ServiceLocator.getBean("security") as Security

val loggedInUserOrNull: XdUser?
    get() = principalManager.getPrincipal()

/**
 * Throws an HTTP 401 ClientErrorException when no principal is set, so callers never receive null.
 */
val loggedInUser: XdUser
    get() = loggedInUserOrNull ?: throw ClientErrorException(Response.Status.UNAUTHORIZED)

val principalManager: PrincipalManager
    get() = ServiceLocator.getBean("principalManager") as PrincipalManager

inline fun getPermissionCache(): PermissionCache = ServiceLocator.getBean("permissionCache") as PermissionCache

inline val guestProvider: GuestProvider
    get() = ServiceLocator.getBean("userService") as GuestProvider
