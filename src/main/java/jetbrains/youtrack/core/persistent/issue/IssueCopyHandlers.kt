package jetbrains.youtrack.core.persistent.issue

import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * Looked up by name each time; the cast throws on a bean of another type.
 */
fun getIssueCopyHandlers(): IssueCopyHandlers = ServiceLocator.getBean("issueCopyHandlers") as IssueCopyHandlers

/**
 * Copies what the rest of the server keeps of an issue onto its clone.
 */
interface IssueCopyHandlers {
    fun handle(source: XdIssue, target: XdIssue)
}
