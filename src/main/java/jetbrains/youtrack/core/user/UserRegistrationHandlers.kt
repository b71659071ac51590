package jetbrains.youtrack.core.user

import jetbrains.youtrack.core.persistent.user.XdUser
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * Told of every user registered, e.g. to add the user to the auto-join groups.
 */
interface UserRegistrationHandler {
    fun register(user: XdUser)
}

@Component
class UserRegistrationHandlers {

    /**
     * required = false keeps the empty list when no handler beans exist.
     */
    @Autowired(required = false)
    var handlers: List<UserRegistrationHandler> = emptyList()

    fun register(user: XdUser) = handlers.forEach { it.register(user) }
}
