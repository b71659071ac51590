/*
 * Exposes the localizer bean, looked up from the service locator on each access.
 */
package jetbrains.youtrack.core.l10n

import jetbrains.youtrack.spring.runtime.ServiceLocator

val localizer: ILocalizer
    get() = ServiceLocator.getBean("localizer") as ILocalizer
