package jetbrains.youtrack.spring.runtime

import org.springframework.beans.factory.SmartInitializingSingleton
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import org.springframework.stereotype.Component

/**
 * Gives code outside Spring the beans of the running context. The context registers this class as
 * a bean; once all singletons exist, each [ServiceLocatorListener] bean is told.
 */
@Component
class ServiceLocator : ApplicationContextAware, SmartInitializingSingleton {

    override fun setApplicationContext(applicationContext: ApplicationContext) {
        context = applicationContext
    }

    override fun afterSingletonsInstantiated() {
        context?.getBeansOfType(ServiceLocatorListener::class.java)?.values?.forEach { it.onAfterInit() }
    }

    companion object {
        @Volatile
        private var context: ApplicationContext? = null

        @JvmStatic
        fun getBean(name: String): Any = (context ?: error("Spring context is not started")).getBean(name)

        @JvmStatic
        fun getOptionalBean(name: String): Any? = context?.takeIf { it.containsBean(name) }?.getBean(name)
    }
}
