/*
 * Checks, before any bean is created, that each bean definition typed as LocalJobProcessor
 * declares the scope named "local" and each one typed as GlobalJobProcessor resolves to singleton.
 * Spring calls postProcessBeanFactory once the definitions are loaded; local processors are
 * checked first, then global ones. The first mismatch throws IllegalStateException through
 * error(), which stops the context from starting, so later definitions are not checked.
 */
package jetbrains.youtrack.core.job.config

import jetbrains.youtrack.core.job.GlobalJobProcessor
import jetbrains.youtrack.core.job.LocalJobProcessor
import jetbrains.youtrack.core.util.string.or

import org.springframework.beans.factory.config.BeanDefinition
import org.springframework.beans.factory.config.BeanFactoryPostProcessor
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory

class JobProcessorScopeValidator : BeanFactoryPostProcessor {
    override fun postProcessBeanFactory(beanFactory: ConfigurableListableBeanFactory) {
        validateLocalProcessors(beanFactory)
        validateGlobalProcessors(beanFactory)
    }

    private fun validateLocalProcessors(beanFactory: ConfigurableListableBeanFactory) {
        val localProcessorsNames = beanFactory.getBeanNamesForType(LocalJobProcessor::class.java)
        localProcessorsNames.forEach {
            val beanDefinition = beanFactory.getBeanDefinition(it)
            // The declared scope is combined by `or` with the singleton constant, and that result
            // is what gets compared below and shown in the message.
            val scope = beanDefinition.scope or BeanDefinition.SCOPE_SINGLETON
            // The match is exact, so any other resolved name, singleton and prototype included, is
            // rejected.
            if (scope != "local") {
                error(
                        "JobProcessor $it can be created only in local scope but was in $scope." +
                                " See more details in the class documentation."
                )
            }
        }
    }

    private fun validateGlobalProcessors(beanFactory: ConfigurableListableBeanFactory) {
        val globalProcessorsNames = beanFactory.getBeanNamesForType(GlobalJobProcessor::class.java)
        globalProcessorsNames.forEach {
            val beanDefinition = beanFactory.getBeanDefinition(it)
            val scope = beanDefinition.scope or BeanDefinition.SCOPE_SINGLETON
            if (scope != BeanDefinition.SCOPE_SINGLETON) {
                error(
                        "JobProcessor $it can be created only in global scope but was in $scope." +
                                " See more details in the class documentation."
                )
            }
        }
    }
}
