package jetbrains.youtrack.spring.runtime

/**
 * A bean told by [ServiceLocator] once every singleton of the context is created.
 */
interface ServiceLocatorListener {
    fun onAfterInit()
}
