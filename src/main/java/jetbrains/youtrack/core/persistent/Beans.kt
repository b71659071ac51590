/*
 * Top-level accessors for persistence beans, each fetched from the service locator on every read
 * rather than cached. The environment comes from the entity store. The issue and article number
 * providers are both chosen by the same JVM system property.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.env.Environment
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.spring.runtime.ServiceLocator

val persistentEntityStore: PersistentEntityStoreImpl get() = ServiceLocator.getBean("persistentEntityStore") as PersistentEntityStoreImpl
val persistentDataEnvironment: Environment get() = persistentEntityStore.environment
val projectShortNameResolver: ProjectShortNameResolver get() = ServiceLocator.getBean("projectShortNameResolver") as ProjectShortNameResolver
val xdAllUsersGroup: XdUserGroup get() = ServiceLocator.getBean("allUsersGroup") as XdUserGroup
/**
 * Boolean.getBoolean is true only when the property exists and equals "true", ignoring case. In
 * every other case the sequential provider is returned.
 */
val issueNumberProvider: ProjectDocumentNumberProvider get() = if (java.lang.Boolean.getBoolean("jetbrains.youtrack.core.persistent.issueNumberProvider.revertable")) {
    ServiceLocator.getBean("revertableIssueNumberProvider") as ProjectDocumentNumberProvider
} else {
    ServiceLocator.getBean("sequentialIssueNumberProvider") as ProjectDocumentNumberProvider
}

/**
 * This reads the issue property rather than an article-specific one, so both providers switch
 * together.
 */
val articleNumberProvider: ProjectDocumentNumberProvider get() = if (java.lang.Boolean.getBoolean("jetbrains.youtrack.core.persistent.issueNumberProvider.revertable")) {
    ServiceLocator.getBean("revertableArticleNumberProvider") as ProjectDocumentNumberProvider
} else {
    ServiceLocator.getBean("sequentialArticleNumberProvider") as ProjectDocumentNumberProvider
}
