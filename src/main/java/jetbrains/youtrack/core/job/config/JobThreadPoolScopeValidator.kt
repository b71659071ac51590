/*
 * Fails context startup with IllegalStateException when any bean definition typed as JobThreadPool
 * does not resolve to singleton scope. As a BeanFactoryPostProcessor it inspects definitions
 * before instances exist and stops at the first offending bean.
 */
package jetbrains.youtrack.core.job.config

import jetbrains.youtrack.core.job.JobThreadPool
import jetbrains.youtrack.core.util.string.or

import org.springframework.beans.factory.config.BeanDefinition
import org.springframework.beans.factory.config.BeanFactoryPostProcessor
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory

class JobThreadPoolScopeValidator : BeanFactoryPostProcessor {
    override fun postProcessBeanFactory(beanFactory: ConfigurableListableBeanFactory) {
        val jobThreadPoolNames = beanFactory.getBeanNamesForType(JobThreadPool::class.java)
        jobThreadPoolNames.forEach {
            val beanDefinition = beanFactory.getBeanDefinition(it)
            // The scope is combined by `or` with the singleton constant before the check; only the
            // exact singleton name passes.
            val scope = beanDefinition.scope or BeanDefinition.SCOPE_SINGLETON
            if (scope != BeanDefinition.SCOPE_SINGLETON) {
                error(
                        "JobThreadPool $it can be created only in singleton scope but was in $scope." +
                                " See more details in the class documentation."
                )
            }
        }
    }
}
