/*
 * A thread must have a container set with setLocalBeanContainer before a local bean is fetched,
 * and removeLocalBeanContainer clears it again. get, remove and destruction callbacks all act on
 * that one container, so threads that share a container share its beans.
 */
package jetbrains.youtrack.spring.controller

import org.springframework.beans.factory.ObjectFactory
import org.springframework.beans.factory.config.Scope

/**
 * The Spring scope named "local": its beans live in the [BeanContainer] set on the current thread.
 */
class WebLocalScope : Scope {

    /**
     * Throws IllegalStateException when no container is set, unlike getNullableContainer, which
     * gives null.
     */
    override fun get(name: String, objectFactory: ObjectFactory<*>): Any =
        container.getOrCreate(name) { objectFactory.`object` }

    override fun remove(name: String): Any? = container.remove(name)

    override fun registerDestructionCallback(name: String, callback: Runnable) =
        container.registerDestructionCallback(name, callback)

    override fun resolveContextualObject(key: String): Any? = null

    override fun getConversationId(): String? = null

    companion object {
        const val NAME = "local"

        private val localContainer = ThreadLocal<BeanContainer>()

        private val container: BeanContainer
            get() = getNullableContainer() ?: error("No bean container is set for the current thread")

        val containerDontCreate: BeanContainer? get() = getNullableContainer()

        @JvmStatic
        fun getNullableContainer(): BeanContainer? = localContainer.get()

        @JvmStatic
        fun setLocalBeanContainer(container: BeanContainer) = localContainer.set(container)

        @JvmStatic
        fun removeLocalBeanContainer() = localContainer.remove()
    }
}
