/*
 * Builds a Spring application context for tests that defines ServiceLocator as a bean and
 * registers given objects as ready-made singletons under their names.
 */
package jetbrains.youtrack.spring.runtime

import org.springframework.beans.factory.support.RootBeanDefinition
import org.springframework.context.support.GenericApplicationContext

/** A started context holding [ServiceLocator] and the given singletons. */
fun serviceContext(vararg beans: Pair<String, Any>) = GenericApplicationContext().apply {
    registerBeanDefinition("serviceLocator", RootBeanDefinition(ServiceLocator::class.java))
    beans.forEach { (name, bean) -> beanFactory.registerSingleton(name, bean) }
    // Called last so that the singletons are in place before refresh starts the context and
    // creates ServiceLocator.
    refresh()
}
